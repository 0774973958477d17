/*
 * Handles a request command that, when the transaction code in the raw request XML appears in the
 * configured notify list, fetches each listed file from a remote server over FTP or SFTP into a
 * local directory. When the transaction type is in the sign list, it also downloads and verifies a
 * detached signature for each file. Depending on the transfer mode, it may then push the same
 * files out to a customer server. execute parses the request, builds a name prefix from the
 * customer id, transaction date and type, and reads the transfer mode from configuration, then
 * calls pullFiles and, unless the mode ends in '0', pushFiles. Both transfer methods connect, loop
 * over the filelist elements, confine each name to its directory with checkInsideDir, and
 * disconnect before rethrowing when a transfer fails.
 */
package app.bank.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ftp.config.FtpConfig;
import app.ftp.config.FtpTransfer;
import app.ftp.config.SftpTransfer;
import app.ssl.SignatureVerifier;
import app.signature.StreamToString;
import app.xml.message.XmlMessage;

/**
 * FTP文件传输命令（实现将客户端文件从FTP服务器取回banking系统的逻辑）
 *
 */
public final class FtpFileTransferCommand implements Command {

    private static final Log m_oLogInst = LogFactory.getLog(FtpFileTransferCommand.class);
    /**
     * Built by verifySignature on first use from the configured path, then reused by every later
     * call.
     */
    private static SignatureVerifier pe = null;
    private static ConfigLoader config = ConfigLoader.getDefault();

    private static String signTransName = config.getString("ftp.sign.trans");
    /**
     * Configured text naming the transaction codes that trigger this command; execute matches by
     * plain substring, so with the default "b2e1000" a code "b2e100" would also match.
     */
    private static String notifyTransName = config
            .getString("ftp.notify.trans");
    private static boolean retrieveEnabled = config.getBoolean(
            "ftp.isretrive", false);
    /**
     * Joins customer id, transaction date and type into the file name prefix, e.g. "C1", "D" and
     * "T" give "C1_D_T_".
     */
    private static String separator = "_";
    /**
     * Appended to a prefixed file name to name its signature file, e.g. C1_D_T_a.txt becomes
     * C1_D_T_a.txt.s.
     */
    private static String signSuffix = ".s";

    /**
     * Returns false on every path that completes, so the chain goes on; failures inside the
     * transfer block are logged and rethrown as ConfigException 1103.
     */
    public boolean execute(Context context) throws Exception {
        String reqtp = (String) context.get("reqtp");
        //获取<trncod>标签内交易代码
        String trncod = "";
        // The code is the text between the first <trncod> and the first </trncod>, and 8 is the
        // length of "<trncod>"; only a tag found after position 0 is read, otherwise trncod stays
        // empty and the method returns false.
        if (reqtp.indexOf("<trncod>") > 0) {
            trncod = reqtp.substring(reqtp.indexOf("<trncod>") + 8, reqtp
                    .indexOf("</trncod>"));
        }
        if (trncod == null || "".equals(trncod)) {
            return false;
        }

        //如果没配置触发交易 设为默认
        if (notifyTransName == null) {
            // The default is stored in the static field, so later calls see it too.
            notifyTransName = "b2e1000";
        }
        //如果触发交易列表不包含当前交易代码，直接返回false
        if (!notifyTransName.contains(trncod)) {
            return false;
        }

        // Read from configuration on each call; null means no transaction type needs signature
        // checking.
        String signTrans = config.getString("ftp.sign.trans");

        XmlMessage message = new XmlMessage(reqtp, context, false);

        try {
            //交易标签
            Element bodyElm = message.getTrans("rq")
                    .element(trncod + "-" + "rq");
            // Every child named filelist; pullFiles and pushFiles read a filename element from
            // each one.
            List filelist = bodyElm.elements("filelist");
            //交易日期
            String transDate = bodyElm.element("transdate").getText();
            String transType = bodyElm.element("transtype").getText();

            // 客户号
            String custID = message.getHeadElement().elementText("custid");
            //用_拼接成文件名前缀
            String prefix = custID + separator + transDate + separator
                    + transType + separator;

            m_oLogInst.debug("custID:" + custID + ";transDate:" + transDate
                    + ";transType:" + transType);
            m_oLogInst.debug("prefix:" + prefix);
            boolean sign = false;
            if (signTrans != null) {
                // Substring match: a transType found anywhere in the configured text turns on
                // signature download and verification.
                sign = signTrans.contains(transType);
            }
            //FTP配置项ftp.trans.mode，取|分隔的第二段作为传输方式
            String mode = config.getString("ftp.trans.mode").split("\\|")[1];

            // The second |-separated field of ftp.trans.mode needs at least two digits: the first
            // picks the pull protocol and the second the push protocol ('1' FTP, '2' SFTP).
            // Example: "x|21" pulls by SFTP and pushes by FTP.
            char downloadMode = mode.charAt(0);
            char uploadMode = mode.charAt(1);

            m_oLogInst.info("pull files from customer beginning");
            //从客户端下载文件
            pullFiles(filelist, downloadMode, sign, transType, prefix);
            m_oLogInst.info("pull files from customer ending");

            // A field ending in '0' skips the push. With a two-digit field the last digit is the
            // upload digit itself, so "10" means pull by FTP and no push, and "120" also skips the
            // push.
            if (!mode.endsWith("0")) {
                m_oLogInst.info("push files from customer beginning");
                //向客户端推送文件
                pushFiles(filelist, uploadMode, transType, prefix);
                m_oLogInst.info("push files from customer ending");
            }

        } catch (Exception e) {
            m_oLogInst.error("获取文件失败", e);
            // The original exception is only logged; the caller sees code 1103 alone.
            throw new ConfigException("1103");
        }
        return false;
    }

    /**
     * Downloads prefix+filename for each entry from the remote download directory of transType
     * into its local directory. When sign is set, it also fetches the .s file and verifies it. The
     * first failed download or verification throws and ends the loop.
     */
    public void pullFiles(List fileList, char downloadMode, boolean sign,
            String transType, String prefix) throws Exception {

        FtpConfig path = null;

        // Only '1' (FTP) and '2' (SFTP) pick a transport, so callers must pass one of these.
        if (downloadMode == '2') {// sftp
            m_oLogInst.debug("获取SFTP对象,准备传输......");
            path = SftpTransfer.getInstance();
        } else if (downloadMode == '1') {
            m_oLogInst.debug("获取FTP对象,准备传输......");
            path = FtpTransfer.getInstance();
        }

        // Both directories are resolved per transaction type before connecting, and the same names
        // are used for every entry.
        String custdir = path.resolvePath(transType, "download");
        String localdir = path.resolvePath(transType, "local");
        if (!path.connect()) {
            throw new ConfigException("1103", "远程服务器连接失败!");
        }

        m_oLogInst.info("download files beginning, size=" + fileList.size());
        //循环获取filelist
        try {
        for (int i = 0; i < fileList.size(); i++) {
            String oFile = ((Element) fileList.get(i)).element("filename")
                    .getText();
            String remoteFile = prefix + oFile; //远程文件名 = 前缀 + 文件名
            // Rejects, before any transfer, a name whose canonical path would leave either
            // directory, such as one containing "../".
            checkInsideDir(custdir, remoteFile);
            checkInsideDir(localdir, remoteFile);

            // 下载文件
            if (!path.download(remoteFile, localdir, custdir, true, "2")) {
                throw new ConfigException("1103", "下载文件失败：" + oFile);
            }
            // 下载签名文件
            if (sign) {
                // The signature file is fetched from the same remote directory into the same local
                // directory as its data file.
                String sPath = remoteFile + signSuffix;
                if (!path.download(sPath, localdir, custdir, true, "2")) {
                    throw new ConfigException("1103", "下载文件失败：" + oFile);
                }
                // 验签
                File file = new File(path.getLocalDownloadDir() + localdir
                        + "/" + remoteFile);
                // Local copies are found by joining the transport's local download root, localdir
                // and the file name, which must match where download stored them.
                File signfile = new File(path.getLocalDownloadDir() + localdir
                        + "/" + sPath);
                verifySignature(file, signfile);
                m_oLogInst.debug("File: " + remoteFile + " verified success!");

            }

        }
        } catch (Exception e) {
            // Disconnects so a failed entry does not leave the session open; the disconnect result
            // is ignored on this path.
            path.disconnect();
            throw e;
        }

        // 关闭连接
        if (path.disconnect()) {
            throw new ConfigException("1103", "关闭连接异常,文件上传结束");
        }

    }

    /**
     * Uploads each local file prefix+filename from the local directory of transType to the
     * customer's upload directory under the bare filename, so the prefix is dropped on the remote
     * side. It uses the custom transport instances rather than the ones pullFiles uses.
     */
    public void pushFiles(List fileList, char uploadMode, String transType,
            String prefix) throws Exception {

        FtpConfig path = null;

        if (uploadMode == '2') {// sftp
            m_oLogInst.debug("获取SFTP对象,准备传输......");
            path = SftpTransfer.getCustomInstance();
        } else if (uploadMode == '1') {
            m_oLogInst.debug("获取FTP对象,准备传输......");
            path = FtpTransfer.getCustomInstance();
        }

        String custdir = path.resolvePath(transType, "upload");
        String localdir = path.resolvePath(transType, "local");

        if (!path.connect()) {
            throw new ConfigException("1103", "客户端服务器连接失败!");
        }

        m_oLogInst.info("push files beginning, size=" + fileList.size());
        try {
        for (int i = 0; i < fileList.size(); i++) {
            String oFile = ((Element) fileList.get(i)).element("filename")
                    .getText();

            m_oLogInst.debug("push filename: " + oFile + " begin");
            String localFile = prefix + oFile;
            // The local name carries the prefix and the remote one does not, so each is checked
            // against its own directory.
            checkInsideDir(localdir, localFile);
            checkInsideDir(custdir, oFile);
            if (!path.upload(localFile, localdir, custdir, oFile, false, "2")) {
                throw new ConfigException("1103", "推送客户文件失败：" + oFile);
            }

        }
        } catch (Exception e) {
            // Same cleanup as in pullFiles: close the session, then rethrow the original
            // exception.
            path.disconnect();
            throw e;
        }
        // 关闭连接
        if (path.disconnect()) {

            throw new ConfigException("1103", "关闭连接异常,文件获取结束");
        }

    }

    /**
     * Resolves both paths canonically, which resolves ".." segments, and requires the target to
     * lie strictly under the base. With base /data/in, "a.txt" passes while "../x" throws 1103.
     * The added trailing separator keeps a sibling such as /data/inbox from passing as inside
     * /data/in. An empty name resolves to the base itself and is rejected, and a null dir means
     * the current directory.
     */
    private static void checkInsideDir(String dir, String name) throws Exception {
        File base = new File(dir == null ? "" : dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getPath().startsWith(basePath)) {
            throw new ConfigException("1103", "文件名无效：" + name);
        }
    }

    /**
     * Reads the whole data file as text and the signature file with its line breaks removed, then
     * checks the signature against the UTF-8 bytes of that text. Returns true once verify returns
     * without throwing; every exception becomes ConfigException 1105, so false is never returned.
     */
    public boolean verifySignature(File file, File signfile) throws Exception {

        boolean ifVerify = false;
        String pathname = ConfigLoader.forFile("configureforpush.properties")
                .getString("veriferPath");

        InputStream inus = null;
        InputStream ins = null;
        InputStreamReader insr = null;
        BufferedReader bufr = null;

        try {
            inus = FileUtils.openInputStream(file);
            StreamToString sts = new StreamToString();
            String text = sts.read(inus);
            m_oLogInst.info("read file success!");
            ins = new FileInputStream(signfile);

            insr = new InputStreamReader(ins);
            bufr = new BufferedReader(insr);
            String temp = null;
            StringBuffer sf = new StringBuffer();
            // readLine drops line terminators, so a signature wrapped over several lines is joined
            // into one string.
            while ((temp = bufr.readLine()) != null) {
                sf.append(temp);
            }
            String signature = sf.toString();
            m_oLogInst.info("read signed file success");
            // 验签
            if (FtpFileTransferCommand.pe == null) {
                pe = SignatureVerifier.create(pathname);
            }
            pe.verify(signature, text.getBytes("UTF-8"), null);
            ifVerify = true;
            m_oLogInst.debug("file: " + file.getName() + " verify complete!");

        } catch (IOException e) {
            m_oLogInst.error(e.toString(), e);
            throw new ConfigException("1105", e);
        } catch (Exception e) {
            m_oLogInst.error(e.toString(), e);
            throw new ConfigException("1105", e);
        } finally {
            // The streams are closed in finally whether or not reading and verification succeeded.
            if (inus != null) {
                inus.close();
            }
            if (ins != null) {
                ins.close();
            }
            if (insr != null) {
                insr.close();
            }
            if (bufr != null) {
                bufr.close();
            }
        }

        return ifVerify;

    }

}

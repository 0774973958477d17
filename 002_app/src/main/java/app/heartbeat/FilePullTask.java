/*
 * Runs as a timer task that pulls one node's files from a remote server over FTP or SFTP, chosen
 * by the transfer-mode setting. When the node is listed for signed transfer, it also fetches each
 * file's companion signature file and checks it. run picks the protocol and the signing flag, then
 * hands off to pullFtp or pullSftp. Those methods list the remote directory, download file by file
 * and call verifySignature on each pair. The first failed download or check throws
 * ConfigException, which stops the remaining files, closes the connection and is logged rather
 * than rethrown.
 */
package app.heartbeat;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ftp.FtpTransfer;
import app.ftp.SftpTransfer;
import app.ssl.SignatureVerifier;
import app.signature.StreamToString;

public class FilePullTask extends TimerTask {

    /**
     * Node settings: the name selects the remote and local directories and the signing membership,
     * and the customer ids are passed to the listing call; setConfig can replace them between
     * runs.
     */
    private ClientConfig config;

    public FilePullTask(ClientConfig config) {
        this.config = config;
    }

    private static final Log log = LogFactory.getLog(FilePullTask.class);

    /**
     * Built on the first verification from the path in configureforpush.properties, then reused by
     * every instance of this class, so the path is read into the verifier only once.
     */
    private static SignatureVerifier verifier = null;

    private static ConfigLoader settings = ConfigLoader.getDefault();

    /**
     * Suffix marking a signature file: data file a.txt is paired with a.txt.s in the same remote
     * and local directories.
     */
    private static String signSuffix = ".s";

    @Override
    public void run() {
        // The mode value must contain a '|' followed by at least one character, and only the first
        // character after the first '|' counts: "x|2" gives '2' (SFTP), "x|1" gives '1' (FTP), and
        // any other character makes the run do nothing.
        char type = settings.getString2("ftp.trans.mode").split("\\|")[1].charAt(0);
        String signStr = settings.getString2("ftp.sign.trans");

        boolean sign = false;
        // A missing setting means no verification; otherwise membership is a plain substring test
        // of the node name against the whole setting string.
        if (signStr != null) {
        	// 在验签标识中存在本节点
            sign = signStr.contains(config.getName());
        }

        if (type == '2') {
            // 使用SFTP协议进行文件传输
            log.debug("获取SFTP对象,准备传输......");
            pullSftp(SftpTransfer.getInstance(), sign);
        } else if (type == '1') {
            // 使用FTP协议进行文件传输
            log.debug("获取FTP对象,准备传输......");
            pullFtp(FtpTransfer.getInstance(), sign);
        }
    }

    /**
     * 激活FTP文件下载
     */
    private void pullFtp(FtpTransfer transfer, boolean sign) {

        // Remote source directory and local target directory for this node, both looked up by node
        // name.
        String remote = transfer.getBranchValue(config.getName(), "download");
        String to = transfer.getBranchValue(config.getName(), "local");
        FTPClient client = null;

        try {
            client = new FTPClient();
            // init connection
            if (!transfer.connect(client)) {
                throw new ConfigException("远程服务器连接失败!");
            }

            List<String> fileNames = new ArrayList<String>();
            // Fills fileNames in place with the names found under the remote directory for this
            // node.
            transfer.listDownloadFiles(client, config.getName(), fileNames, remote, config.getCustIds());

            for (int i = 0; i < fileNames.size(); i++) {

                String fileName = fileNames.get(i);
                // When signing, .s files in the listing are skipped here because each is fetched
                // right after its data file; without signing they are downloaded like any other
                // file.
                if (sign && fileName.endsWith(signSuffix)) {
                    continue; // 签名文件随其数据文件下载
                }
                // download file
                if (!transfer.downloadFile(client, to, remote, fileName)) {
                    throw new ConfigException("下载文件失败：" + fileName);
                }
                if (sign) {

                    // The local copies are read back from getLocalRoot() + to + "/" + name, so
                    // this path must match where downloadFile writes them.
                    String signFile = fileName + signSuffix;
                    if (!transfer.downloadFile(client, to, remote, signFile)) {
                        throw new ConfigException("下载签名文件失败：" + fileName);
                    }

                    // 验签，成功则进入下一步流程
                    if (!this.verifySignature(new File(transfer.getLocalRoot() + to + "/" + fileName),
                            new File(transfer.getLocalRoot() + to + "/" + signFile))) {
                        throw new ConfigException("文件验签失败：" + fileName);
                    }
                    log.debug("File: " + fileName + " verified success!");
                }
            }

            // A true result from disconnect is treated as a failed close, and the exception
            // carries the detail "close" so the handler below does not disconnect a second time.
            if (transfer.disconnect(client)) {
                throw new ConfigException("关闭连接异常,文件上传结束", "close");
            }

        } catch (ConfigException e) {
            try {
                // Any other ConfigException, including the "1105" one from verifySignature, leaves
                // the connection open, so it is closed here before logging; a failed close is
                // thrown only to reach the inner log.
                if (!"close".equals(e.getDetail()) && transfer.disconnect(client)) {
                    throw new ConfigException("关闭连接异常,文件上传结束");
                }
                log.error("download file failed for " + e.getMessage() + ".");
            } catch (Exception ex) {
                log.error("download file failed for " + ex.getMessage() + ".");
            }
        } catch (Exception e) {
            // Unexpected exceptions also close the connection, but only if the client was created.
            log.error("pullFTP failed for " + e.getMessage() + ".");
            try {
                if (client != null) {
                    transfer.disconnect(client);
                }
            } catch (Exception ex) {
                log.error("download file failed for " + ex.getMessage() + ".");
            }
        }

    }

    /**
     * 激活SFTP文件下载
     */
    private void pullSftp(SftpTransfer transfer, boolean sign) {
        String remote = transfer.getConfigValue(config.getName(), "download");
        String to = transfer.getConfigValue(config.getName(), "local");
        ChannelSftp sftp = null;
        Map<String, Object> objMap = null;
        try {
            // openSession returns a map holding the SFTP channel under "channel" and the session
            // under "session"; closeSession needs both again on every exit path.
            objMap = transfer.openSession();
            sftp = (ChannelSftp) objMap.get("channel");

            List<String> fileNames = new ArrayList<String>();
            transfer.gainDownloadFiles(sftp, config.getName(), fileNames, remote, config.getCustIds());

            // Same skip, download, fetch-signature and verify sequence as pullFtp, through the
            // SFTP channel.
            for (int i = 0; i < fileNames.size(); i++) {

                String fileName = fileNames.get(i);
                if (sign && fileName.endsWith(signSuffix)) {
                    continue; // 签名文件随其数据文件下载
                }
                // download file
                if (!transfer.downloadFile(sftp, to, remote, fileName)) {
                    throw new ConfigException("下载文件失败：" + fileName);
                }
                if (sign) {

                    String signFile = fileName + signSuffix;
                    if (!transfer.downloadFile(sftp, to, remote, signFile)) {
                        throw new ConfigException("下载签名文件失败：" + fileName);
                    }

                    // 验签，成功则进入下一步流程
                    if (!this.verifySignature(new File(transfer.getLocalRoot() + to + "/" + fileName),
                            new File(transfer.getLocalRoot() + to + "/" + signFile))) {
                        throw new ConfigException("文件验签失败：" + fileName);
                    }
                    log.debug("File: " + fileName + " verified success!");
                }
            }

            // As in pullFtp, true from closeSession counts as a failed close, and the "close"
            // detail stops a second close attempt below.
            if (transfer.closeSession(sftp, (Session) objMap.get("session"))) {
                throw new ConfigException("关闭连接异常,文件上传结束", "close");
            }

        } catch (ConfigException e) {
            try {
                if (!"close".equals(e.getDetail()) &&
                        transfer.closeSession(sftp, (Session) objMap.get("session"))) {
                    throw new ConfigException("关闭连接异常,文件上传结束");
                }
                log.error("download file failed for " + e.getMessage() + ".");
            } catch (Exception ex) {
                log.error("download file failed for " + ex.getMessage() + ".");
            }
        } catch (Exception e) {
            log.error("pullSFTP failed for " + e.getMessage() + ".");
            try {
                // objMap is null when openSession itself failed, and then there is no session to
                // close.
                if (objMap != null) {
                    transfer.closeSession(sftp, (Session) objMap.get("session"));
                }
            } catch (Exception ex) {
                log.error("download file failed for " + ex.getMessage() + ".");
            }
        }
    }

    /**
     * 校验文件签名
     * 
     * @param sourceFile
     *            待验签文件
     * @param signFile
     *            文件签名
     */
    @SneakyThrows
    public boolean verifySignature(File sourceFile, File signFile) {
        // Returns true only when verify returns without throwing. It returns false when reading
        // either file fails with IOException, and throws ConfigException with code "1105" for any
        // other failure.
        String path = ConfigLoader.forFile("configureforpush.properties").getString2("veriferPath");
        boolean result = false;
        InputStream fs = null;
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            fs = FileUtils.openInputStream(sourceFile);
            // The whole source file is read as text, and the bytes verified are the UTF-8 encoding
            // of this string rather than the raw file bytes.
            String val = new StreamToString().read(fs);
            log.info("read file success!");
            fis = new FileInputStream(signFile);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String line = null;
            StringBuffer sb = new StringBuffer();
            // Signature lines are joined with no separator, so a file holding "AB" and "CD" on two
            // lines yields "ABCD".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String signedData = sb.toString();
            log.info("read signed file success");

            // Only the first call builds the verifier; on later calls the path read above is
            // unused.
            if (verifier == null) {
                verifier = SignatureVerifier.getInstance(path);
            }
            verifier.verify(signedData, val.getBytes("UTF-8"), null);
            result = true;
            log.debug("file: " + sourceFile.getName() + " verify complete!");
        } catch (IOException e) {
            log.error(e.toString(), e);
        } catch (Exception e) {
            log.error(e.toString(), e);
            throw new ConfigException("1105", e);
        } finally {
            // 流可能因打开失败而为空
            if (fs != null) {
                // @SneakyThrows lets an IOException from these closes escape without being
                // declared.
                fs.close();
            }
            if (fis != null) {
                fis.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (br != null) {
                br.close();
            }
        }
        return result;

    }

    /**
     * Replaces the node settings; later runs use the new node's directories and signing
     * membership.
     */
    public void setConfig(ClientConfig config) {
        this.config = config;
    }
}

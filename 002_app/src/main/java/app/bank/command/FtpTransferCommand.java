/*
 * Handles file-notification requests whose trncod appears in ftp.notify.trans, defaulting to
 * b2e1000. It reads each filelist/filename from the request body and may first pull those files
 * from the customer's server. It then pushes them to the remote server, optionally after writing a
 * Base64 signature file for each. Whether to pull, and which protocol to use for each direction,
 * comes from the first segment of ftp.trans.mode. Every file name is checked with checkFileName
 * against both directories before it is transferred. Configuration is read into static fields
 * once, when the class loads, and execute returns false so the chain continues.
 */
package app.bank.command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ftp.config.FtpConfig;
import app.ftp.config.FtpTransfer;
import app.ftp.config.SftpTransfer;
import app.ssl.SslBootstrap;
import app.signature.SecurityProvider;
import app.signature.StreamToString;
import app.xml.message.XmlMessage;

@SuppressWarnings({ "unused", "static-access" })
public final class FtpTransferCommand implements Command {
    
    private static final Log log = LogFactory.getLog(FtpTransferCommand.class);
    // Obtained lazily on the first signFile call and then shared by all instances.
    private static SecurityProvider cryptoProvider = null;
    private static ConfigLoader config = ConfigLoader.getDefault();
    //需要加签的交易类型
    private static String signTransTypes = config.getString2("ftp.sign.trans");
    //需要拉取文件通知的交易类型
	private static String notifyTransTypes = config.getString2("ftp.notify.trans");
    
	private static boolean retrieveEnabled = config.getBoolean("ftp.isretrive", false);
	// Joins the name prefix: custid "C1", transdate "X" and transtype "RF02" give "C1_X_RF02_".
	// Signature files get signSuffix, so "a.txt" is signed into "a.txt.s".
	private static String separator = "_";
	private static String signSuffix = ".s";

    /**
     * 提交过来后,对报文中的filelist进行拉取/加签/发送(RF01,RF00上传时不加前缀)
     * 报文filename无标记内容。1.需要时拉取客户端文件。2.主动上传到客户端
     */
    public boolean execute(Context ctx) throws Exception {
        String reqXml = (String) ctx.get("reqXml");
        String trnCode = "";
        if (reqXml.indexOf("<trncod>") > 0) {
            trnCode = reqXml.substring(reqXml.indexOf("<trncod>") + 8, reqXml.indexOf("</trncod>"));
        }
        if (null == trnCode || "".equals(trnCode))
            return false;
        if (notifyTransTypes == null)
        	notifyTransTypes = "b2e1000";
        // contains is a substring test, so a list such as "b2e1000|b2e1001" matches any code that
        // appears anywhere in that string.
        if (!notifyTransTypes.contains(trnCode))
            return false;

        XmlMessage xmlMessage = new XmlMessage(reqXml, ctx, false);
        try {
	        // The request body element is named after the trade code, e.g. "b2e1000-rq" under the
	        // rq trans node.
	        Element reqElement = (Element) xmlMessage.getTrans("rq").element(trnCode + "-" + "rq");
	        List fileEles = reqElement.elements("filelist");
	        String custID = xmlMessage.getHeadElement().elementText("custid");
	        String transDate = reqElement.element("transdate").getText();
	        String transType = reqElement.element("transtype").getText();
	        String prefix = custID + separator + transDate + separator
			+ transType + separator;
	        
	        log.debug("custID:"+custID+";"+"transDate:"+transDate+";"+"transType:"+transType);
	        log.debug("prefix:"+prefix);

	        boolean isSign = false;
	        // transType is also matched by substring against ftp.sign.trans; when that property is
	        // absent, nothing is signed.
	        if (signTransTypes != null)
	        	isSign = signTransTypes.contains(transType);
			// Only the part before the first '|' is used, and it needs at least two characters.
			// For example, "12" means pull by FTP and push by SFTP, while "02" means no pull and
			// push by SFTP.
			String usePort = config.getString2("ftp.trans.mode").split("\\|")[0];
			//0为不需要拉取,1为FTP拉取,2为SFTP拉取
			char pullType = usePort.toCharArray()[0];
			//1为FTP写回,2为SFTP写回
			char pushType = usePort.toCharArray()[1];
			
			if(!usePort.startsWith("0")){
				log.info("pull files from customer beginning");
				//pull files from customer
				downloadFiles(fileEles, pullType, transType);
				log.info("pull files from customer ending");
			}
			
	        //push files
			log.info("push files from customer beginning");
	        uploadFiles(fileEles, pushType, isSign, transType, prefix);	
	        log.info("push files from customer ending");
	        
        } catch (ConfigException ce){
			throw ce;
		}catch (Exception e) {
        	log.error("传送文件失败!", e);
        	throw new ConfigException("1103", e);
		}
        // Returns false even after a successful transfer, so later chain commands still run.
        return false;
    }

     
    // Reads the whole file as a string, signs its UTF-8 bytes, and writes the signature
    // Base64-encoded on a single line (isChunked false) to signFilePath. FileOutputStream replaces
    // any earlier content. IOExceptions are rethrown as they are, while other signing failures
    // become "1104".
    public void signFile(File file, String signFilePath) throws IOException {
		InputStream in = FileUtils.openInputStream(file);
		StreamToString sts = new StreamToString();
		byte[] bResult = null;
		FileOutputStream s = null;
		try {
			String filestr = sts.read(in);
			if (cryptoProvider == null) {
				cryptoProvider = SslBootstrap.getSigner();
			}
			byte[] sign = cryptoProvider.processBytes(filestr.getBytes("UTF-8"), false);
			//将sign进行base64编码
			byte[] base64 = Base64.encodeBase64(sign, false);
			byte[] bResult2 = new String(base64).getBytes();
			
			File signFile = new File(signFilePath);
			//签名文件不存在时创建
			if (!signFile.exists())
				signFile.createNewFile();

			s = new FileOutputStream(signFile);
			s.write(bResult2);
		} catch (IOException e) {
			log.error(e.toString(), e);
			throw e;
		} catch (Exception ex) {
			log.error(ex.toString(), ex);
			throw new ConfigException("1104", ex);
		} finally {
			in.close();
			if (s != null) {
				s.close();
			}
		}
	} 
     
	/**
	 * 上传文件
	 */
	public void uploadFiles(List fileEles, char pushType, boolean sign, String transType, String prefix) throws IOException {
		FtpConfig transfer = null;
    	InputStream in = null;
		if (pushType=='2') {
			log.debug("获取SFTP对象,准备传输......");
			transfer = SftpTransfer.getInstance();
		} else if (pushType=='1') {
			log.debug("获取FTP对象,准备传输......");
			transfer = FtpTransfer.getInstance();
		}
		
		String localPath = transfer.resolvePath(transType, "upload");
		String baseRemotePath = transfer.resolvePath(transType, "local");
		//连接服务器
		if (!transfer.connect()) {
			throw new ConfigException("1103","远程服务器连接失败!");
		}
		log.info("upload files beginning, size="+fileEles.size());
		try {
			for (int i = 0; i < fileEles.size(); i++) {
				Element fileElement = (Element) fileEles.get(i);
				String fileName = fileElement.element("filename").getText();
				// Both directories are validated before the optional signing, so a name that
				// escapes either one is rejected before anything is written or sent.
				checkFileName(baseRemotePath, fileName);
				checkFileName(localPath, fileName);
				if (sign) {
					// The signature is written next to the source file, under the local upload dir
					// plus baseRemotePath, and it is uploaded before the data file itself.
					String remoteTempPath = transfer.getLocalUploadDir() + baseRemotePath
							+ "/";
					checkFileName(remoteTempPath, fileName);
					log.info("sign file"+remoteTempPath + fileName+" begin!");
					//待加签文件
					File singnFile = new File(remoteTempPath + fileName);
					String signFilePath = remoteTempPath + fileName + signSuffix;
					signFile(singnFile, signFilePath);
					log.info("File : " + signFilePath + " signature success!");
					String signFileName = fileName + signSuffix;
					log.info("upload signFileName : " + signFileName +" begin!");
					// RF01 and RF00 keep the bare name; every other type gets the
					// custid_transdate_transtype_ prefix, e.g. "C1_X_RF02_a.txt.s".
					String signFilePrefix = "RF01".equalsIgnoreCase(transType)||"RF00".equalsIgnoreCase(transType) ? signFileName : prefix + signFileName;
					boolean signBoo = transfer.upload(signFileName, baseRemotePath, localPath, signFilePrefix, true,"1");
					if (!signBoo) {
						throw new ConfigException("1103","上传文件失败："+signFileName);
					}
					log.info("upload signFileName : " + signFileName +" success!");
				}
				log.debug("upload filename: " + fileName+" begin");
				//处理前缀
				String upFilePrefix = "RF01".equalsIgnoreCase(transType)||"RF00".equalsIgnoreCase(transType) ? fileName : prefix + fileName;
				boolean fileBoo = transfer.upload(fileName,baseRemotePath, localPath, upFilePrefix, true,"1");
				if (!fileBoo){
					throw new ConfigException("1103","上传文件失败："+fileName);		
				}
			}
		} catch (IOException | RuntimeException e) {
			transfer.disconnect();
			throw e;
		}
		//关闭连接
		if (transfer.disconnect()) {
			throw new ConfigException("1103","关闭连接异常,文件上传结束");
		}
	}

	/**
	 * 下载文件
	 */
	public void downloadFiles(List fileEles, char pullType, String transType) {
		FtpConfig transfer = null;
		if (pullType=='2') {
			log.debug("获取SFTP对象,准备传输......");
			transfer = SftpTransfer.getCustomInstance();
		} else if (pullType=='1') {
			log.debug("获取FTP对象,准备传输......");
			transfer = FtpTransfer.getCustomInstance();
		}
		
		String baseRemotePath = transfer.resolvePath(transType, "download");
		String localPath = transfer.resolvePath(transType, "local");
		
		if (!transfer.connect()) {
			throw new ConfigException("1103","客户端服务器连接失败!");
		}
		
		log.info("pull files beginning, size="+fileEles.size());
		
		try {
			for (int i = 0; i < fileEles.size(); i++) {
				Element fileElement = (Element) fileEles.get(i);
				String filename = fileElement.element("filename").getText();
				checkFileName(baseRemotePath, filename);
				checkFileName(localPath, filename);
				log.debug("pull filename: " + filename+" begin");
				boolean pullBoo = transfer.download(filename, localPath, baseRemotePath, false, "1");
				if (!pullBoo) {
					throw new ConfigException("1103","获取客户文件失败："+filename);	
				}
			}
		} catch (RuntimeException e) {
			transfer.disconnect();
			throw e;
		}
		if (transfer.disconnect()) {
			throw new ConfigException("1103","关闭连接异常,文件获取结束");
		}
	}

	/**
	 * 确认文件名解析后仍位于指定目录内
	 */
	private static void checkFileName(String base, String fileName) {
		try {
			File baseDir = new File(base == null ? "" : base).getCanonicalFile();
			File target = new File(baseDir, fileName).getCanonicalFile();
			String basePath = baseDir.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			if (!target.getPath().startsWith(basePath)) {
				throw new ConfigException("1103", "文件名无效：" + fileName);
			}
		} catch (IOException e) {
			throw new ConfigException("1103", e);
		}
	}
    
}

/*
 * Abstract base for FTP transfer clients. It keeps connection settings, local and remote
 * directories and retry settings in fields that loadConfig fills from a ConfigLoader. Subclasses
 * supply connect, upload, download, disconnect and path resolution, and read those fields, so
 * loadConfig should run before a transfer. It also offers backupFile, which files a processed
 * local file under a backup folder, and a static decrypt that turns long stored password strings
 * into plain text.
 */
package app.ftp.config;

import app.config.ConfigLoader;
import app.report.PasswordHasher;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;

public abstract class  FtpConfig {
	private static final org.apache.commons.logging.Log log;
	static{
		log = org.apache.commons.logging.LogFactory.getLog(FtpConfig.class);
	}
	
	public String host;
	public int port;
	public String username;
	public String password;
	public String uploadDir;
	public String localUploadDir;
	public String localDownloadDir;
	public String downloadDir;
	public boolean backFlag;
	public String extraInfo;
	public String remoteBackupDir;
	public String postfix;
	/**
	 * Retry settings are package-private and set only by loadConfig; retryTimeMillis is held in
	 * milliseconds.
	 */
	boolean isRetry;
	int retryNum;
	int retryTimeMillis;
	
	public abstract boolean connect();
	public abstract boolean upload(String postFix,String srcFilePath, String srcName,String destFilePath,boolean backFlag,String remoteBackupDir);
	public abstract boolean download(String srcFilePath,String destFilePath,String srcName, boolean backFlag,String remoteBackupDir);
	public abstract boolean disconnect();
	public abstract String resolvePath(String path, String name);
	
	public void loadConfig(ConfigLoader cf,boolean isCust){
		// The classpath root is URL-decoded, so "%20" becomes a space, and serves as the base for
		// the default local directories; if decoding fails the raw path is kept.
		String classpath = FtpConfig.class.getClassLoader().getResource("").getPath();
		try {
			classpath = java.net.URLDecoder.decode(classpath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.debug("classpath:"+classpath);
		
		
		// With isCust true, unprefixed keys are read and user, password and remote directories
		// have no defaults, so a missing key leaves null. Otherwise "cust."-prefixed keys are
		// read, with "/upload/" and classpath+"download/" as directory defaults. remoteBackupDir
		// is set only in the first branch.
		if(isCust){
			host = cf.getString("host", "127.0.0.1");
			// A non-numeric port value makes Integer.parseInt throw NumberFormatException, ending
			// loadConfig before the remaining fields are set.
			port = Integer.parseInt(cf.getString("port", "21"));
			username = cf.getProperty("username");
			password = cf.getProperty("password");
			uploadDir = cf.getProperty("uploaddirectory");
			downloadDir = cf.getProperty("downloaddirectory");
			remoteBackupDir = cf.getProperty("remoutbackupdirectory");
		}else{
			host = cf.getString("cust.host", "127.0.0.1");
			port = Integer.parseInt(cf.getString("cust.port", "21"));
			username = cf.getProperty("cust.username");
			password = cf.getProperty("cust.password");
			uploadDir = cf.getString("cust.uploaddirectory", "/upload/");
			downloadDir = cf.getString("cust.downloaddirectory", classpath+"download/");
		}
		localUploadDir = cf.getString("localuploaddir", classpath+"localupload/");
		localDownloadDir = cf.getString("localdownloaddir", classpath+"localdownload/");
		postfix = cf.getString("postfix", ".bak");
		backFlag = cf.getBoolean("backflag",true);
		isRetry = cf.getBoolean("isretry",true);
		retryNum = Integer.parseInt(cf.getString("ftp_retry_num","3"));
		// The retry wait is configured in seconds and converted here, for example "60" gives
		// 60000.
		retryTimeMillis = Integer.parseInt(cf.getString("ftp_retry_time","60"))*1000;
		
		log.debug("ip:"+host+";port:"+port+".");
	}
	
/**
 * Files the source under dir/backup/alias/fileName. If a file of that name is already there, the
 * source is deleted and the earlier backup is kept. Any exception is logged at debug level and
 * turns into a false result.
 */
public boolean backupFile(File file, String fileName, String alias, String dir) {
	try {
		
		File backupDirFile = new File(dir+ "/backup/" + alias+"/");
		File destFile = new File(dir + "/backup/" + alias + "/" + fileName);
		
		log.debug("destFile:"+destFile+" is exist:"+destFile.exists()+"; isFile:"+destFile.isFile());
		
		// mkdirs runs only when nothing exists at the backup path. If a plain file sits there, the
		// move that follows fails and the method returns false.
		if (!backupDirFile.isFile() && !backupDirFile.exists()) {
			backupDirFile.mkdirs(); // 目录不存在的情况下，创建目录。
		}
		if (destFile.exists()) {
			file.delete();
		} else {
			FileUtils.moveFile(file, destFile);
		}
		return true;
	} catch (Exception ex) {
		log.debug("backup error:"+ex.getMessage());
	}
	return false;
}
	
	/**
	 * Values longer than 16 characters are treated as encrypted and replaced by the text
	 * PasswordHasher.verify returns. Null or shorter values, and values whose verify call throws,
	 * come back unchanged.
	 */
	public static String decrypt(String passwd) {
		if (passwd != null && passwd.length() > 16)
			// encrypted
			try {
				String plainText = PasswordHasher.verify(passwd, null);
				passwd = plainText;
			} catch (Exception ex) {
				log.debug(ex);
			}

		return passwd;
	}


	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUploadDir() {
		return uploadDir;
	}

	public void setUploadDir(String uploadDir) {
		this.uploadDir = uploadDir;
	}

	public String getLocalUploadDir() {
		return localUploadDir;
	}

	public void setLocalUploadDir(String localUploadDir) {
		this.localUploadDir = localUploadDir;
	}

	public String getLocalDownloadDir() {
		return localDownloadDir;
	}

	public void setLocalDownloadDir(String localDownloadDir) {
		this.localDownloadDir = localDownloadDir;
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public boolean isBackFlag() {
		return backFlag;
	}

	public void setBackFlag(boolean backFlag) {
		this.backFlag = backFlag;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
}

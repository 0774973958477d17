/*
 * Holds FTP connection, directory, retry and key-store settings that loadConfig fills from a
 * ConfigLoader; a subclass reads them through the public and package-level fields or through the
 * accessors. The isCent flag chooses between two key sets. The unprefixed keys also set the remote
 * backup directory, while the keys prefixed with cust. do not. The local directory, postfix,
 * backup and retry keys are shared by both sets.
 */
package app.ftp;

import app.config.ConfigLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FtpConfig
{
	private static final Log log = LogFactory.getLog(FtpConfig.class);
	public String host;
	public int port;
	public String username;
	public String password;
	public String localDownloadDir;
	public String downloadDirectory;
	public boolean backupFlag;//是否备份文件标识
	public String remoteDirectory;
	public String remoteBackupDirectory;
	public String postfix;   //文件后缀
	/**
	 * These are package-level; outside the package they are reached through isRetry, getRetryNum
	 * and getRetryTime.
	 */
	boolean retryFlag;
	int retryNum;
	/**
	 * The configured ftp_retry_time value is in seconds; loadConfig converts it.
	 */
	int retryTime;//重试间隔时间(毫秒)
	
	public boolean keyFlag; 
	public String keyStorePath;
	public String keyPassword;
	
	/**
	 * Overwrites the loaded fields on each call; fields the chosen branch does not set, such as
	 * remoteDirectory, keep their current values.
	 */
	public void loadConfig(ConfigLoader config,boolean isCent){
		// Uses the classpath root of this class's loader as the base for key-store and default
		// directory paths; decoding turns /opt/my%20app/classes/ into /opt/my app/classes/.
		String path=FtpConfig.class.getClassLoader().getResource("").getPath();
		try {
			path=URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.debug("classpath:"+path);
		if(isCent){
			host = config.getString3("host", "127.0.0.1");
			// The port is read as text and parsed, so a non-numeric value throws
			// NumberFormatException out of loadConfig; the two retry numbers are parsed the same
			// way.
			port = Integer.parseInt(config.getString3("port", "21"));
			username = config.getString2("username");
			password = config.getString2("password");
			downloadDirectory = config.getString2("downloaddirectory");
			remoteBackupDirectory = config.getString2("remoutbackupdirectory");
			keyFlag=config.getBoolean("keyflag", true);
			// The configured path is appended to the classpath root, e.g. keys/ftp.jks becomes
			// /opt/app/classes/keys/ftp.jks.
			keyStorePath=path+config.getString2("keystorepath");
			keyPassword=config.getString2("keypassword");
		}else{
			host = config.getString3("cust.host", "127.0.0.1");
			port = Integer.parseInt(config.getString3("cust.port", "21"));
			username = config.getString2("cust.username");
			password = config.getString2("cust.password");
			// Only this branch gives the remote download directory a default, download/ under the
			// classpath root; the unprefixed branch leaves it null when the key is absent.
			downloadDirectory = config.getString3("cust.downloaddirectory", path+"download/");
			keyFlag=config.getBoolean("cust.keyflag", true);
			keyStorePath=path+config.getString2("cust.keystorepath");
			keyPassword=config.getString2("cust.keypassword");
		}
		localDownloadDir = config.getString3("localdownloaddir", path+"localdownload/");
		postfix = config.getString3("postfix", ".bak");
		backupFlag = config.getBoolean("backflag", true);
		retryFlag = config.getBoolean("isretry", true);
		retryNum = Integer.parseInt(config.getString3("ftp_retry_num","3"));
		// Seconds become milliseconds, so the default 60 gives 60000.
		retryTime = Integer.parseInt(config.getString3("ftp_retry_time","60"))*1000 ;
		log.debug("ip:" + host + ";port:" + port + ".");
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

	/**
	 * Returns the same field as getLocalDownloadDir.
	 */
	public String getLocalRoot() {
		return localDownloadDir;
	}

	public String getLocalDownloadDir() {
		return localDownloadDir;
	}

	public void setLocalDownloadDir(String localDownloadDir) {
		this.localDownloadDir = localDownloadDir;
	}

	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	public void setDownloadDirectory(String downloadDirectory) {
		this.downloadDirectory = downloadDirectory;
	}

	public boolean isBackupFlag() {
		return backupFlag;
	}

	public void setBackupFlag(boolean backupFlag) {
		this.backupFlag = backupFlag;
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public void setRemoteDirectory(String remoteDirectory) {
		this.remoteDirectory = remoteDirectory;
	}

	public String getRemoteBackupDirectory() {
		return remoteBackupDirectory;
	}

	public void setRemoteBackupDirectory(String remoteBackupDirectory) {
		this.remoteBackupDirectory = remoteBackupDirectory;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public boolean isRetry() {
		return retryFlag;
	}

	public void setRetry(boolean retryFlag) {
		this.retryFlag = retryFlag;
	}

	public int getRetryNum() {
		return retryNum;
	}

	public void setRetryNum(int retryNum) {
		this.retryNum = retryNum;
	}

	public int getRetryTime() {
		return retryTime;
	}

	public void setRetryTime(int retryTime) {
		this.retryTime = retryTime;
	}

	public boolean isKeyFlag() {
		return keyFlag;
	}

	public void setKeyFlag(boolean keyFlag) {
		this.keyFlag = keyFlag;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
}

/*
 * Moves files between local directories and an FTP server using Apache Commons Net, driven by
 * settings inherited from FtpConfig. Two lazily built singletons read batchconfig/config.ftp, one
 * with host settings and one without. Callers are expected to call connect first, which puts a new
 * FTPClient into the public ftpClient field. They then call upload or download, which change the
 * server working directory and retry transfers according to the inherited retry settings, and
 * finally disconnect. Uploads are stored under a suffixed temporary name and renamed once
 * complete. Downloads from the host server can be moved into a remote backup directory.
 */
package app.ftp.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

import app.config.ConfigLoader;
import app.protocol.ProtocolKeys;

/**
 * FTP处理类.
 * 
 */
public class FtpTransfer extends FtpConfig {

    /**
     * log.
     */
    private static final Log LOG = LogFactory.getLog(FtpTransfer.class);
    
    private static final Log DATAGRAM_LOG = LogFactory.getLog(ProtocolKeys.DATAGRAM_LOGGER_NAME);
    
    /**
     * 单例对象.
     */
    private static FtpTransfer instance = null;
    
    /**
     * 非主机服务器使用的连接属性.
     */
    private static FtpTransfer customInstance = null;
    
    /**
     * Set by connect and used directly by upload, download, moveToBackup and disconnect, so those
     * methods assume connect has already run on this instance.
     */
    public FTPClient ftpClient;
    
/**===============================================================================================*/
    /**
     * 获取使用主机配置的单例对象.
     * 
     * @return 返回单例Ftp客户端
     */
    public static synchronized FtpTransfer getInstance() {
        // Synchronized lazy creation: the first call builds the object and loads the config with
        // host settings (true), and every later call returns that same object, so the config is
        // read once for this instance.
        if (instance != null) {
            return instance;
        }
        instance = new FtpTransfer();
        ConfigLoader config = ConfigLoader.forFile("batchconfig/config.ftp");
        instance.loadConfig(config, true);
        return instance;
    }
    
    /**
     * 获取使用非主机配置的单例对象.
     * 
     * @return 返回单例Ftp客户端
     */
    public static synchronized FtpTransfer getCustomInstance() {
        // Same lazy pattern as getInstance but kept in its own field and loaded with false, so
        // host and non-host settings live in two separate objects.
        if (customInstance != null) {
            return customInstance;
        }
        customInstance = new FtpTransfer();
        ConfigLoader config = ConfigLoader.forFile("batchconfig/config.ftp");
        customInstance.loadConfig(config, false);
        return customInstance;
    }
    
    /**
     * Loads config from config.ftp file.
     * 
     * 
     * @param config 配置文件
     * @param isBocHost 是否加载主机配置信息：true-加载主机 false-不加载
     */
    @Override
    public void loadConfig(ConfigLoader config, boolean isBocHost) {
        // Reading the config is left to FtpConfig; this override only logs once that has finished.
        super.loadConfig(config, isBocHost);
        LOG.info("loadproperties finished.");
    }

/**=========================== FTP application =====================================*/
    /**
     * 连接ftp服务器.
     * 
     * @return 连接成功，返回true 否则false
     */
    @Override
    public boolean connect() {
        try {
            // Each call builds a fresh FTPClient, so connect can be called again after disconnect.
            ftpClient = new FTPClient();
            // GBK control encoding decides how file and directory names are sent on the control
            // channel, so non-ASCII names must be representable in GBK.
            ftpClient.setControlEncoding("GBK");
            LOG.debug("connect host:" + host + ";port:" + port);
            ftpClient.connect(host, port);
            int replyCode;
            FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_NT);
            conf.setServerLanguageCode("zh");
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            LOG.debug("login host:" + host + ";port:" + port);
            // A false login result means the server refused the credentials; the socket opened
            // just above is closed before returning false.
            if (!ftpClient.login(username, password)) {
            	LOG.info("ftp login fail!" + ftpClient.getReplyString());
                ftpClient.disconnect();
                return false;
            }
            // Even after login returns true, the last reply must be a 2xx completion; any other
            // code is treated as a failed login and the connection is closed.
            replyCode = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                LOG.info("ftp login failed! ftpclient replaycode:" + replyCode);
                ftpClient.disconnect();
                return false;
            }
            LOG.info("ftp login success!" + ftpClient.getReplyString());
        } catch (Exception e) {
        	LOG.error("Connected to" + host + " failed for " + e.getMessage() + ".");
            // The failure may have happened before the socket opened, so disconnect runs only on a
            // live client; a disconnect error is logged and false is still returned.
            if (ftpClient != null && ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException ioe) {
                    LOG.error("disconnect ftp error:" + ioe.getMessage());
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 上传文件到ftp.
     * 
     * @param fileName 本地文件名
     * @param localFilePath 本地文件路径
     * @param remoteDir 远程文件路径
     * @param failedFileName 远程文件名
     * @param isBocHost 主机类型：true-主机, false-第三方主机
     * @param transDir 本地目录类型： 1-上传目录, 其他-下载目录
     * @return 上传文件成功，返回true,失败返回false
     */
    @Override
    public boolean upload(String fileName, String localFilePath, String remoteDir, String failedFileName,
                          boolean isBocHost, String transDir) {
        InputStream stream = null;
        String absRemoutPath = "";
        String absLocalPath = "";
        String mainDir = "";
        File file;
        int uploadFtpCount;
        
        try {
            // transDir "1" picks the local upload root, and any other value, null included, picks
            // the download root; calling equals on the literal avoids a null check.
            if ("1".equals(transDir)) {
                mainDir = this.localUploadDir;
            } else {
                mainDir = this.localDownloadDir;
            }
            // Example: mainDir "/data/up/", localFilePath "batch", uploadDir "/in/" and remoteDir
            // "acct" give local "/data/up/batch/" and remote "/in/acct/"; no separator is added
            // after the roots, so they must end with one.
            absLocalPath = mainDir + localFilePath + "/";
            absRemoutPath = this.uploadDir + remoteDir + "/";
            // For a non-host server remoteDir is ignored and files go straight into uploadDir,
            // which is "/in/" in the example above.
            if (!isBocHost) {
                absRemoutPath = this.uploadDir;
            }
            LOG.debug("upload file absremoutpath:" + absRemoutPath + failedFileName + ".");
            LOG.debug("upload file abslocalpath:" + absLocalPath + fileName + ".");
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            LOG.debug("ftp setFileType:" + FTP.BINARY_FILE_TYPE + ";");
            // changeWorkingDirectory reports failure by returning false, so it is turned into an
            // IOException that reaches the single catch below, which logs and returns false.
            if (!ftpClient.changeWorkingDirectory(absRemoutPath)) {
                throw new IOException("cwd " + absRemoutPath + " failed:" + ftpClient.getReplyString());
            }
            LOG.debug("ftp changeWorkingDirectory:" + absRemoutPath 
                + ";" + ftpClient.getReplyString());
            file = new File(absLocalPath + fileName);
            LOG.debug("upload ftp local:" + absLocalPath + fileName + ";");
            stream = FileUtils.openInputStream(file);
            // Retry rule: with retryNum 3 and isRetry true, failures on attempts 0 and 1 sleep
            // retryTimeMillis and try again, and a failure on attempt 2 (retryNum - 1) is
            // rethrown. With isRetry false the first failure is rethrown. With retryNum 0 the body
            // never runs and control goes straight on to the rename.
            for (uploadFtpCount = 0; uploadFtpCount < retryNum; uploadFtpCount++) {
                try {
                    // The file is stored as failedFileName plus postfix, so a partial upload never
                    // shows up under the final name.
                    if (!ftpClient.storeFile(failedFileName + postfix, stream)) {
                        throw new IOException("storeFile failed:" + ftpClient.getReplyString());
                    }
                } catch (Exception e) {
                	LOG.info("upload failed times" + (uploadFtpCount + 1));
                    if (!isRetry || (uploadFtpCount == retryNum - 1)) {
                        throw e;
                    }
                    Thread.sleep(retryTimeMillis);
                    // A failed store may have consumed part of the stream, so it is closed and
                    // reopened so the next attempt sends the file from its first byte.
                    stream.close();
                    stream = FileUtils.openInputStream(file);
                    continue;
                }
                break;
            }
            LOG.debug("ftp storeFile finish;" + ftpClient.getReplyString());
            // Renaming the temporary name to failedFileName publishes the finished file; if the
            // rename fails, the whole upload reports failure even though the data was stored.
            if (!ftpClient.rename(failedFileName + postfix, failedFileName)) {
                throw new IOException("rename failed:" + ftpClient.getReplyString());
            }
            // The input stream is released before the local backup step runs on the same file.
            stream.close();
            LOG.debug("ftp rename:" + failedFileName + postfix 
                + " finish; " + ftpClient.getReplyString());
            
            /**备份 **/
            if (backFlag && !super.backupFile(file, fileName, localFilePath, mainDir)) {
               // Reached only when backFlag is set and FtpConfig.backupFile reports failure; the
               // upload still returns true.
               LOG.error("backup file failed " + file.getName() + ".");
            }
            LOG.info("ftp storeFile " + file.getName() + " finish;");
        } catch (Exception e) {
        	LOG.error("upload file failed for " + e.getMessage() + ".");
            // The stream may still be null if opening the file failed; it is closed quietly, and
            // the method returns false instead of throwing.
            IOUtils.closeQuietly(stream);
            return false;
        }
        return true;
    }

    /**
     * 从ftp下载文件.
     * 
     * @param fileName 文件名
     * @param localFilePath 本地文件路径
     * @param remoteDir 远程文件路径
     * @param isBocHost 主机类型：true-主机, false-第三方主机
     * @param transDir 本地目录类型 1-上传目录 其他-下载目录
     * @return 下载成功则返回true 失败则返回false
     */
    @Override
    public boolean download(String fileName, String localFilePath, String remoteDir, boolean isBocHost, String transDir) {
        String mainDir = "";
        String absRemoutPath = "";
        String absLocalPath = "";
        int retryTotal;
        OutputStream stream = null;
        
        try {
            // The path rules are the same as in upload, but the server side is rooted at
            // downloadDir, and a non-host server uses downloadDir alone.
            if ("1".equals(transDir)) {
                mainDir = this.localUploadDir;
            } else {
                mainDir = this.localDownloadDir;
            }
            absRemoutPath = downloadDir + remoteDir + "/";
            absLocalPath = mainDir + localFilePath + "/";
            if (!isBocHost) {
                absRemoutPath = downloadDir;
            }
            LOG.debug("download file absremoutpath:" + absRemoutPath + ".");
            LOG.debug("download file abslocalpath:" + absLocalPath + fileName + ".");
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            if (!ftpClient.changeWorkingDirectory(absRemoutPath)) {
                throw new IOException("cwd " + absRemoutPath + " failed:" + ftpClient.getReplyString());
            }
            // An empty listing for the name means the server has no such file, which ends the
            // download before any local file is created or truncated.
            if (ftpClient.listFiles(fileName).length == 0) {
                throw new Exception(fileName + "is not exist");
            }
            LOG.debug("download file name is:" + absRemoutPath + fileName);
            if (fileName != null && fileName.length() > 0) {
                File file = new File(absLocalPath + fileName);
                stream = new FileOutputStream(file);
                // Same retry rule as upload. Each retry closes and reopens the FileOutputStream,
                // which truncates the local file so no bytes from the failed attempt are kept.
                for (retryTotal = 0; retryTotal < retryNum; retryTotal++) {
                    try {
                        if (!ftpClient.retrieveFile(fileName, stream)) {
                            throw new IOException("retrieveFile failed:" + ftpClient.getReplyString());
                        }
                    } catch (Exception e) {
                    	LOG.info("download failed times" + (retryTotal + 1));
                        if (!isRetry || (retryTotal == retryNum - 1)) {
                            throw e;
                        }
                        Thread.sleep(retryTimeMillis);
                        stream.close();
                        stream = new FileOutputStream(file);
                        continue;
                    }
                    break;
                }
                stream.close();
            }
            // Remote backup happens only for the host server: moveToBackup moves the downloaded
            // file out of the remote directory, and its errors are only logged.
            if (backFlag && isBocHost) {
                LOG.debug("backup file name is:" + absRemoutPath + fileName + " begining.");
                moveToBackup(fileName, absRemoutPath);
                LOG.debug("File: " + fileName + ", backup from " + absRemoutPath
                    + " to " + remoteBackupDir + " successfullly.");
            }
            LOG.info("download file name is:" + absRemoutPath + fileName
                + " finished.");
        } catch (Exception e) {
        	LOG.error("download file failed for " + e.getMessage() + ".");
            IOUtils.closeQuietly(stream);
            return false;
        }
        return true;
    }
    
    /**
     * 移动文件到备份目录.
     * 
     * 
     * @param fileName 文件名
     * @param currentPath 当前目录
     */
    public void moveToBackup(String fileName, String currentPath) {
        try {
            // The working directory is set first so the relative fileName resolves inside
            // currentPath; the target is remoteBackupDir joined directly to fileName, so
            // remoteBackupDir must end with a separator.
            ftpClient.changeWorkingDirectory(currentPath);
            ftpClient.rename(fileName, remoteBackupDir + fileName);
        } catch (Exception e) {
            LOG.error("backup failure" + e);
        }
    }
    
    /**
     * 关闭ftp.
     * 
     * @return 成功则返回false 失败则返回false
     */
    @Override
    public boolean disconnect() {
        try {
            // logout is sent before the socket is closed so the server ends the session; a client
            // that is not connected is left alone.
            if (ftpClient.isConnected()) {
                ftpClient.logout();
                ftpClient.disconnect();
            }
            return false;
        } catch (IOException e) {
        	LOG.error("disconnect ftp error:" + e.getMessage());
            return false;
        } 
    }

/**===============================================================================================*/

    /**
     * 根据传入的传输方向查找请求对应的路径.
     * 
     * @param transDir 传输方向 1-上传文件，2-下载文件
     * @param parseKey 查找key标记
     * @return 配置了isbranch则返回配置路径, 否则返回空字符串
     */
	@Override
	public String resolvePath(String transDir, String parseKey) {
		// The config is obtained through ConfigLoader.forFile on every call rather than read from
		// this object's fields.
		ConfigLoader config = ConfigLoader.forFile("batchconfig/config.ftp");
		// Example: with parseKey "pay" and transDir "1", if "pay.isbranch" is missing or true the
		// result is the value of "pay.1", or "1" itself when that key is missing; if it is false
		// the result is "".
		boolean isBranch = config.getBoolean(parseKey + ".isbranch", true);
		if (isBranch) {
			return config.getProperty(parseKey + "." + transDir, transDir); 
		} else {
			return "";
		}
	}
}

/*
 * Moves files between local directories and an SFTP server using JSch, driven by settings
 * inherited from FtpConfig. Two lazily built singletons read batchconfig/config.sftp: one uses the
 * host keys and the other uses keys prefixed with "cust.", and each adds key-file authentication
 * settings. connect opens an SSH session with strict host-key checking and stores the sftp channel
 * in sftpChannel. Upload, download, the delete and list helpers and disconnect all use that
 * channel, so connect must run first. Uploads go to a suffixed temporary name and are renamed when
 * done; downloads can copy the local result to a remote backup directory and then delete the
 * remote original.
 */
package app.ftp.config;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;
import app.protocol.ProtocolKeys;

/**
 * SFTP处理类.
 * 
 */
public class SftpTransfer extends FtpConfig {

    /**
     * log.
     */
    private static final Log LOG = LogFactory.getLog(SftpTransfer.class);
    
    private static final Log DATAGRAM_LOG = LogFactory.getLog(ProtocolKeys.DATAGRAM_LOGGER_NAME);
    
    /**
     * 单例对象.
     */
    private static SftpTransfer instance = null;
    
    /**
     * 非主机服务器使用的连接属性.
     */
    private static SftpTransfer customInstance = null;
    
    /**
     * true-密钥认证 false-密码认证.
     */
    public boolean keyFlag;
    
    /**
     * 证书文件路径.
     */
    public String keyStorePath;
    
    /**
     * 证书密码.
     */
    public String keyPassword;
    
    /**
     * Set by connect. The transfer, delete and listing methods work through it, and disconnect
     * reaches the SSH session through it.
     */
    public ChannelSftp sftpChannel;
    
/**======================================================================================================*/

    /**
     * 获取使用主机配置的单例对象.
     * 
     * @return 返回单例Sftp客户端
     */
    public static synchronized SftpTransfer getInstance() {
        // Synchronized lazy creation: the first call builds the object and loads the host keys
        // (true), and later calls return the same object.
        if (instance != null) {
            return instance;
        }
        instance = new SftpTransfer();
        ConfigLoader config = ConfigLoader.forFile("batchconfig/config.sftp");
        instance.loadConfig(config, true);
        return instance;
    }
    
    /**
     * 获取使用非主机配置的单例对象.
     * 
     * @return 返回单例Sftp客户端
     */
    public static synchronized SftpTransfer getCustomInstance() {
        // Kept separate from instance and loaded with false, so the "cust."-prefixed settings
        // apply only to this object.
        if (customInstance != null) {
            return customInstance;
        }
        customInstance = new SftpTransfer();
        ConfigLoader config = ConfigLoader.forFile("batchconfig/config.sftp");
        customInstance.loadConfig(config, false);
        return customInstance;
    }
    
    /**
     * Loads config from config.sftp file.
     * 
     * 
     * @param config 配置文件
     * @param isBocHost 是否加载主机配置信息：true-加载主机 false-不加载
     */
    @Override
    public void loadConfig(ConfigLoader config, boolean isBocHost) {
        // FtpConfig reads the shared connection and directory fields first; this override then
        // adds the key-authentication settings.
        super.loadConfig(config, isBocHost);
        
        // 设置证书默认根路径
        String rootPath = SftpTransfer.class.getClassLoader().getResource("").getPath();
        // rootPath is the class path root as a URL path, so characters such as spaces arrive
        // percent-encoded (%20); they are decoded before the path is used to find the key file.
        try {
            rootPath = URLDecoder.decode(rootPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
         // Decode in UTF-8 will not have exception
            e.printStackTrace();
        }
        
        // The host config reads keyflag, keystorepath and keypassword, and the other instance
        // reads the same keys prefixed with "cust."; keyflag defaults to true. Example: root
        // "/app/classes/" plus "keys/id_rsa" gives key store path "/app/classes/keys/id_rsa".
        if (isBocHost) {
            this.keyFlag = config.getBoolean("keyflag", true);
            this.keyStorePath = rootPath + config.getProperty("keystorepath");
            this.keyPassword = config.getProperty("keypassword");
        } else {
            this.keyFlag = config.getBoolean("cust.keyflag", true);
            this.keyStorePath = rootPath + config.getProperty("cust.keystorepath");
            this.keyPassword = config.getProperty("cust.keypassword");
        }
        LOG.info("loadproperties finished.");
    }

/**============================ FTP application =========================================*/
    
    /**
     * 连接sftp服务器.
     * 
     * @return 连接成功，返回true 否则false
     */
    @Override
    public boolean connect() {
        JSch jsch;
        Session session = null;
        
        try {
            jsch = new JSch();
            //如果已经配置密钥则执行密钥认证.
            if (this.keyFlag) {
                // When keyFlag is set, the private key file and its passphrase are registered; the
                // password is still set on the session below as well.
                jsch.addIdentity(this.keyStorePath, this.keyPassword);
            }
            // Host keys are checked against known_hosts in the running user's home .ssh directory.
            // With StrictHostKeyChecking set to "yes" below, an unknown or changed server key
            // makes session.connect throw, and connect returns false.
            jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh"
                + File.separator + "known_hosts");
            session = jsch.getSession(username, host, port);
            session = jsch.getSession(username, host, port);
            LOG.debug("Session created," + "host: " + host + "; port: " + port + " .");
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            session.setConfig(config);
            session.connect();
            LOG.debug("SFTP Session connected.");

            LOG.debug("SFTP Opening Channel.");
            // The session carries the SSH connection; the sftp channel opened on it is cast to
            // ChannelSftp and used by the rest of the class.
            Channel channel = session.openChannel("sftp"); // 打开SFTP通道
            channel.connect(); // 建立SFTP通道的连接
            sftpChannel = (ChannelSftp) channel;
            LOG.info("Connected to " + host + ".");
        } catch (Exception e) {
        	LOG.error("Connected to" + host + " failed for " + e.getMessage() + ".");
            // Closing the session ends the SSH connection for any channel opened on it; session
            // stays null if the failure came before getSession.
            if (session != null) {
                session.disconnect();
            }
            return false;
        }
        return true;
    }

    /**
     * 上传文件到sftp.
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
        InputStream stream;
        String absRemoutPath = "";
        String absLocalPath = "";
        String mainDir = "";
        File file;
        int uploadFtpCount;
        
        try {
            // Paths are built as in the FTP upload: "1" picks localUploadDir, any other value
            // picks localDownloadDir, and a non-host server uses uploadDir alone without
            // remoteDir.
            if ("1".equals(transDir)) {
                mainDir = this.localUploadDir;
            } else {
                mainDir = this.localDownloadDir;
            }
            absLocalPath = mainDir + localFilePath + "/";
            /**如果是第三方主机，远程传输文件路径通过配置文件直接获取**/
            absRemoutPath = this.uploadDir + remoteDir + "/";
            if (!isBocHost) {
                absRemoutPath = this.uploadDir;
            }
            file = new File(absLocalPath + fileName);
            LOG.debug("upload file absremoutpath:" + absRemoutPath + failedFileName + ".");
            LOG.debug("upload file abslocalpath:" + absLocalPath + fileName + ".");
            LOG.debug("ftp changeWorkingDirectory " + absRemoutPath + ".");
            // cd sets the channel working directory, so the relative names given to put and rename
            // below land in absRemoutPath; a missing directory raises SftpException and the upload
            // returns false.
            sftpChannel.cd(absRemoutPath);
            LOG.debug("ftp upload files begin：");
            /**先传输为临时文件 **/
            for (uploadFtpCount = 0; uploadFtpCount < retryNum; uploadFtpCount++) {
				// Each attempt opens a fresh FileInputStream in try-with-resources, so a retry
				// resends from the start and every stream is closed. Example: retryNum 3 with
				// isRetry true allows three attempts before the third failure is rethrown.
				try (InputStream in = new FileInputStream(file)) {
                    // Data goes to the temporary name failedFileName plus postfix.
                    sftpChannel.put(in, failedFileName + postfix);
                } catch (Exception e) {
                    LOG.info("upload failed times:" + (uploadFtpCount + 1));
                    if (!isRetry || (uploadFtpCount == retryNum - 1)) {
                        throw e;
                    }
                    Thread.sleep(retryTimeMillis);
                    continue;
                }
                break;
            }
            LOG.debug("sftp rename " + failedFileName + postfix + " to " + failedFileName);
            // The rename makes the finished file visible under its final name; an SftpException
            // here reaches the outer catch, and the method returns false.
            sftpChannel.rename(failedFileName + postfix, failedFileName);
            /** 备份文件 **/
            LOG.debug("backup file:" + absLocalPath + fileName + ".");
            // This calls the File-based backupFile from FtpConfig, not the channel-based overload
            // below, and only when backFlag is set; a backup failure is logged and the upload
            // still returns true.
            if (backFlag && !super.backupFile(file, fileName, localFilePath, mainDir)) {
            	LOG.error("backup file failed" + file.getName() + ".");
            }
            LOG.info("ftp storeFile " + file.getName() + " finish;");
        } catch (Exception e) {
            LOG.error("upload file failed " + e.getMessage() + ".");
            return false;
        }
        return true;
    }

    /**
     * 从sftp下载文件.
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
        
        try {
            // The path rules mirror upload but use downloadDir on the server side, and a non-host
            // server uses downloadDir alone.
            if ("1".equals(transDir)) {
                mainDir = this.localUploadDir;
            } else {
                mainDir = this.localDownloadDir;
            }
            /**如果是第三方主机，远程传输文件路径通过配置文件directory获取**/
            absRemoutPath = downloadDir + remoteDir + "/";
            absLocalPath = mainDir + localFilePath + "/";
            if (!isBocHost) {
                absRemoutPath = downloadDir;
            }
            LOG.debug("download file absremoutpath:" + absRemoutPath + fileName + ".");
            LOG.debug("download file abslocalpath:" + absLocalPath + fileName + ".");
            sftpChannel.cd(absRemoutPath);
            File file = new File(absLocalPath + fileName);
            /** 下载文件 **/
            for (retryTotal = 0; retryTotal < retryNum; retryTotal++) {
                // A new FileOutputStream per attempt truncates the local file, so a retried get
                // starts from an empty file and nothing from the failed attempt remains.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    sftpChannel.get(fileName, out);
                } catch (Exception e) {
                    LOG.info("upload failed times" + (retryTotal + 1));
                    if (!isRetry || (retryTotal == retryNum - 1)) {
                        throw e;
                    }
                    Thread.sleep(retryTimeMillis);
                    continue;
                }
                break;
            }
            /** 备份文件 **/
            if (backFlag && !backupFile(sftpChannel, fileName, absRemoutPath, absLocalPath)) {
                LOG.error("backup failure");
            }
            LOG.info("download file name is:" + absRemoutPath + fileName + " finished.");
        } catch (Exception e) {
            LOG.error("download file failed" + e.getMessage() + ".");
            return false;
        }
        return true;
    }
    
    /**
     * 关闭sftp.
     * 
     * @return 成功则返回false 失败则返回false
     */
    @Override
    public boolean disconnect() {
        try {
            // The session is taken from the channel before the channel is torn down, so it can
            // still be closed afterwards to end the SSH connection.
            Session session = sftpChannel.getSession();
            sftpChannel.disconnect();
            sftpChannel.quit();
            sftpChannel.exit();
            session.disconnect();
            return false;
        } catch (Exception e) {
            LOG.error("disconnect failed" + e.getMessage() + ".");
            return false;
        }
    }

    /**
     * 删除sftp上的指定文件.
     * 
     * @param remoteDir 远程文件路径
     * @param deleteName 文件名
     * @return 删除成功则返回true, 失败返回false.
     */
    public boolean deleteFiles(String remoteDir, String deleteName) {
        try {
            // Leaves the channel working directory at remoteDir; any SftpException from cd or rm,
            // such as a missing file, gives false.
            sftpChannel.cd(remoteDir);
            sftpChannel.rm(deleteName);
        } catch (Exception e) {
            LOG.error("delete files failed" + e.getMessage() + ".");
            return false;
        }
        return true;
    }

    /**
     * 显示远程目录下的文件列表.
     * 
     * @param remoteDir 远程路径
     * @return 返回目录下的文件
     * @throws SftpException 异常
     */
    @SuppressWarnings("rawtypes")
    public List listRemoteFiles(String remoteDir) throws SftpException {
        // ls returns JSch's Vector of ChannelSftp.LsEntry objects; it is returned as-is because
        // Vector implements List.
        Vector returnDirInfo = sftpChannel.ls(remoteDir);
        return returnDirInfo;
    }
    
    /**
     * 显示本地目录下的文件列表.
     * 
     * @param localDir 本地遍历路径
     * @return 返回目录下的文件
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List listLocalFiles(String localDir) {
        // listFiles returns null when localDir is not a directory or cannot be read, which gives
        // an empty list; otherwise each File is copied into a new ArrayList in the order listFiles
        // returns them.
        File f = new File(localDir);
        File returnDirInfo[] = f.listFiles();
        List localInfo = new ArrayList();
        if (returnDirInfo == null) {
            return localInfo;
        }
        for (File temp : returnDirInfo) {
            localInfo.add(temp);
        }
        return localInfo;
    }

/**===============================================================================================*/
    /**
     * 备份: 上传到远程备份目录后删除远程原文件.
     * 
     * @param sftpChancel sftp通道
     * @param fileName 文件名
     * @param absRemoutPath 远程文件目录
     * @param absLocalPath 本地文件目录
     * @return 成功返回true, 失败返回false
     */
    public boolean backupFile(ChannelSftp sftpChancel, String fileName, String absRemoutPath, String absLocalPath) {
        // 上传
    	if (!putFile(sftpChancel, fileName, absLocalPath)) {
            // A failed copy stops here, so the remote original is never removed without a copy in
            // the backup directory.
            return false;
        }
        // 删除远程目录文件
        if (!deleteRemoteFiles(sftpChancel, absRemoutPath, fileName)) {
            // Deletion is attempted only after the copy succeeded; if it fails, the file exists in
            // both places and false is returned.
            return false;
        }
        return true;
    }

    /**
     * 上传备份文件
     * 
     * @param sftpChancel sftp通道
     * @param fileName 文件名
     * @param absLocalPath 本地文件目录
     * @return 成功返回true, 失败返回false
     */
    @SuppressWarnings("resource")
    public boolean putFile(ChannelSftp sftpChancel, String fileName, String absLocalPath) {
       
        InputStream stream;
        int backupFtpCount;
        // The backup target is always remoteBackupDir, and the file keeps its plain fileName
        // there, with no temporary postfix and no rename.
        String absRemoutPath = remoteBackupDir;
        
        try {
            File file = new File(absLocalPath + fileName);
            LOG.debug("upload file absremoutpath:" + absRemoutPath + fileName + ".");
            LOG.debug("upload file abslocalpath:" + absLocalPath + fileName + ".");
            LOG.debug("ftp changeWorkingDirectory " + absRemoutPath + ".");
            // This cd leaves the channel in remoteBackupDir, which is why deleteRemoteFiles
            // changes back to the source directory before removing the file.
            sftpChancel.cd(absRemoutPath);
            LOG.debug("ftp upload files begin：");
            // Same retry rule as the main transfers, and the local file is reopened on every
            // attempt.
            for (backupFtpCount = 0; backupFtpCount < retryNum; backupFtpCount++) {
                try (InputStream in = new FileInputStream(file)) {
                    sftpChancel.put(in, fileName);
                } catch (Exception e) {
                    LOG.info("upload failed times:" + (backupFtpCount + 1));
                    if (!isRetry || (backupFtpCount == retryNum - 1)) {
                        throw e;
                    }
                    Thread.sleep(retryTimeMillis);
                    continue;
                }
                break;
            }
            LOG.debug("backup file:" + absLocalPath + fileName + ".");
        } catch (Exception e) {
        	LOG.error("upload file failed " + e.getMessage() + ".");
            return false;
        }
        return true;
    }
    
    /**
     * 删除远程目录对应的文件
     * 
     * @param sftpChancel sftp通道
     * @param absRemoutPath 远程文件目录
     * @param fileName 文件名
     * @return 成功返回true, 失败返回false
     */
    public boolean deleteRemoteFiles(ChannelSftp sftpChancel, String absRemoutPath, String fileName) {
        try {
            // The cd is needed because putFile left the channel in the backup directory; fileName
            // is then removed relative to absRemoutPath.
            sftpChancel.cd(absRemoutPath);
            sftpChancel.rm(fileName);
        } catch (Exception e) {
            LOG.error("delete files failed" + e.getMessage() + ".");
            return false;
        }
        return true;
    }
    
/**=============================================================================*/

    /**
     * 根据传入的传输方向查找请求对应的路径.
     * 
     * @param transDir 传输方向 1-上传文件，2-下载文件
     * @param parseKey 查找key标记
     * @return 配置了isbranch则返回配置路径, 否则返回空字符串
     */
	@Override
	public String resolvePath(String transDir, String parseKey) {
		// Same lookup as the FTP version but against batchconfig/config.sftp. Example: with
		// parseKey "pay" and transDir "2", the result is the value of "pay.2", or "2" itself when
		// that key is missing, unless "pay.isbranch" is false, which gives "".
		ConfigLoader config = ConfigLoader.forFile("batchconfig/config.sftp");
		boolean isBranch = config.getBoolean(parseKey + ".isbranch", true);
		
		if (isBranch) {
			return config.getProperty(parseKey + "." + transDir, transDir);
		} else {
			return "";
		}
		
	}

}

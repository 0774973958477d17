/*
 * Fetches files from an FTP server into a local receive directory. download reads its settings
 * through an EnvConfig built on the default ConfigLoader: the directory, control encoding, retry
 * count and interval. It makes sure the directory exists, then calls downloadWithRetry, which
 * repeats downloadFiles until an attempt succeeds or the count runs out. Each attempt opens its
 * own connection, logs in, may change directory, chooses files by the message's transaction code
 * and writes each one locally. The settings live in fields that each download call overwrites, so
 * concurrent calls on one instance share them.
 */
package a.a.a.a.b.ftp;

import app.config.ConfigLoader;
import app.xml.message.XmlMessage;
import app.ftp.core.FtpContext;
import a.a.a.a.b.event.EnvConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpDownloader {
	private static final Log log = LogFactory.getLog(FtpSender.class);
	private String receiveDir;// 接收报文存放路径
	private File receiveDirFile;

	private String controlEncoding = "utf-8";// 控制连接的编码
	// 重试次数
	private int retryCount = 3;// 默认重试次数
	// 重试时间间隔
	private int retryIntervalMillis = 60;// 默认重试间隔

	/**
	 * ftp下载流水文件
	 * 
	 * @param host
	 *            ftp域名
	 * @param username
	 *            ftp用户名
	 * @param password
	 *            密码
	 * @param port
	 *            端口
	 * @param remotePath
	 *            远程目录
	 * @param message
	 *            xml报文对象
	 */
	public void download(String host, String username, String password, int port, String remotePath, XmlMessage message) throws Exception {
		ConfigLoader config = ConfigLoader.getDefault();
		FtpContext ftpConfig = new EnvConfig(config);
		receiveDir = ftpConfig.getProperty("ftp.get.receive.dir");// 接收文件的本地存放路径
		receiveDirFile = new File(receiveDir);// 接收报文存放路径

		// 判断本地接收文件路径
		if (!receiveDirFile.isFile() && !receiveDirFile.exists()) {
			receiveDirFile.mkdirs();
		}
		if (!receiveDirFile.isFile() && !receiveDirFile.exists()) {
			throw new RuntimeException("receive dir error! " + receiveDir);
		}

		if (StringUtils.isBlank(host)) {
			throw new RuntimeException("ftp host is empty ! ");
		}

		if (StringUtils.isNotBlank(ftpConfig.getProperty("ftp.get.controlEncoding"))) {
			controlEncoding = ftpConfig.getProperty("ftp.get.controlEncoding");
		}
		// A missing or non-numeric setting gives one attempt. A value of zero or less runs no
		// attempt, so downloadWithRetry returns false and nothing is thrown.
		retryCount = NumberUtils.toInt(ftpConfig.getProperty("ftp.get.retry.num"), 1);
		// The setting is in seconds: 5 becomes 5000 ms, and a missing value gives 60000 ms.
		retryIntervalMillis = NumberUtils.toInt(ftpConfig.getProperty("ftp.get.retry.time"), 60) * 1000;

		/**
		 * 下载失败时，按配置的次数重试
		 */
		boolean uploadSuccessFlag = downloadWithRetry(receiveDir, host, username, password, port, remotePath, message);
		if (uploadSuccessFlag) {
			log.debug("get file from ftp success!");
		}
	}

	/**
	 * ftp下载失败 重试次数控制，最后一次仍失败时抛出异常
	 */
	private boolean downloadWithRetry(String localDir, String host, String username, String password, int port, String remotePath, XmlMessage message) throws Exception {
		boolean result = false;
		// With retryCount 3, attempts 0 and 1 each sleep after failing and attempt 2 throws, so
		// there are at most three connections and two waits.
		for (int i = 0; i < retryCount; i++) {// 按配置次数重试
			// 下载文件处理方法
			boolean boolFile = downloadFiles(localDir, host, username, password, port, remotePath, message);
			if (!boolFile) {
				if (i == retryCount - 1)
					throw new Exception();// 最后一次仍失败
				log.debug("again send file 3 times error!");
				try {
					Thread.sleep(retryIntervalMillis);// 失败后等待重试间隔
				} catch (InterruptedException e) {
					log.error(e, e);
					// An interrupt during the wait ends the retries with a new
					// InterruptedException.
					throw new InterruptedException("ftp sleep error");
				}
				continue;
			} else {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 下载流水文件
	 * 
	 * @param localDir
	 *            本地目录
	 * @param host
	 *            ftp地址
	 * @param username
	 *            ftp用户名
	 * @param password
	 *            ftp密码
	 * @param port
	 *            ftp端口
	 * @param remotePath
	 *            远程目录
	 * @param message
	 *            消息报文对象
	 */
	public boolean downloadFiles(String localDir, String host, String username, String password, int port, String remotePath, XmlMessage message) {
		// Each attempt uses a fresh client, so a retry never reuses a half-open connection.
		FTPClient ftp = new FTPClient();
		try {
			ftp.setControlEncoding(controlEncoding);
			ftp.connect(host, port);
			FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_NT);
			conf.setServerLanguageCode("zh");

			// 成功连接时
			log.debug(ftp.getReplyString());
			// 用户名和密码进行登入 成功返回true，否则返回false
			boolean isLogin = ftp.login(username, password);
			log.debug(ftp.getReplyString());
			if (!isLogin) {
				log.debug("ftp login fail!" + ftp.getReplyString());
				return false;
			}

			// 是否成功登入服务器
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				ftp.disconnect();
				return false;
			}

			// 切换到目的目录
			if (StringUtils.isNotBlank(remotePath) && !ftp.changeWorkingDirectory(remotePath)) {
				log.error("change remote dir fail:" + remotePath + " " + ftp.getReplyString());
				return false;
			}
			log.debug(ftp.getReplyString());
			String key;
			// For transaction b2e0182 the key is the request's txdate, and only names containing
			// it are fetched. Any other code fetches every entry the directory lists.
			if (message.readTrnCode().equals("b2e0182")) {
				key = message.getTrans("rq").element("b2e0182-rq").element("txdate").getText();
			} else {
				key = formatDate(new Date(), "yyyyMMdd");
			}
			List<FTPFile> names = null;
			if (message.readTrnCode().equals("b2e0182")) {
				names = listFilesContaining(ftp, key);
			} else {
				names = listAllFiles(ftp);
			}

			// 下载文件
			File localBase = new File(localDir + File.separator);
			for (FTPFile name : names) {
				if (name.isDirectory()) {
					continue;
				}
				File downloadFile = new File(localDir + File.separator + name.getName());
				// Canonical paths catch names such as ../x that resolve outside localDir; such
				// files are skipped, not counted as failures.
				if (!isInsideDir(localBase, downloadFile)) {
					log.warn("skip file outside receive dir:" + name.getName());
					continue;
				}
				log.info("send file name is:" + name.getName());
				// An existing local file with the same name is truncated and overwritten.
				OutputStream out = new FileOutputStream(downloadFile);
				boolean retrieved;
				try {
					retrieved = ftp.retrieveFile(name.getName(), out);
				} finally {
					out.close();
				}
				// A failed retrieve deletes the partial file and fails the whole attempt. Files
				// already fetched stay on disk and are written again on the next attempt.
				if (!retrieved) {
					downloadFile.delete();
					log.error("retrieve file fail:" + name.getName() + " " + ftp.getReplyString());
					return false;
				}
			}
			ftp.logout();
			return true;
		} catch (Exception e) {
			log.error("download ftp file error!", e);
			return false;
		} finally {
			// Runs on every exit path, including the early returns after login, directory or
			// retrieve failures.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
					log.debug("disconnect ftp error:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * 判断文件是否位于指定目录之下
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as recv2 passing as inside recv.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * 检查文件中有关键字的文件名
	 */
	public static List<FTPFile> listFilesContaining(FTPClient ftpClient, String key) throws Exception {
		List<FTPFile> listFtpFile = new ArrayList<FTPFile>();
		try {
			FTPFile[] arr = ftpClient.listFiles();
			for (FTPFile file : arr) {
				// Plain substring match: key abc accepts both abc.txt and xabcy.dat.
				if (file.getName().contains(key)) {
					listFtpFile.add(file);
				}
			}
			return listFtpFile;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * 查找文件夹下的所有文件
	 */
	public static List<FTPFile> listAllFiles(FTPClient ftpClient) throws Exception {
		List<FTPFile> listFtpFile = new ArrayList<FTPFile>();
		try {
			FTPFile[] arr = ftpClient.listFiles();
			for (FTPFile file : arr) {
				listFtpFile.add(file);
			}
			return listFtpFile;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * 格式化时间
	 */
	public static String formatDate(Date date, String pattern) {
		// A null date or pattern yields null rather than an exception.
		if (date == null || pattern == null)
			return null;
		return new SimpleDateFormat(pattern).format(date);
	}
}

/*
 * Uploads files from the send directory to the configured FTP server. Each scan lists the
 * directory through BakFileFilter and queues a DeleteFileTask for each regular file onto the
 * scanner thread. uploadWithRetry calls upload up to ftp.put.retry.num times and renames the file
 * with a .bak suffix on the first success. Every upload attempt opens its own connection, logs in,
 * switches to binary mode and the remote directory, stores the file under its own name and
 * disconnects in finally.
 */
package a.a.a.a.b.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * 发送报文扫描模块：扫描发送目录(ftp.put.send.dir)，上传其中的报文(.bak 除外)到ftp，失败时按配置次数重试，
 * 成功后把本地文件改名为 .bak(由 BackupManager 移入备份目录)。
 * 配置项与 FtpDownloader 的 ftp.get.* 对应：ftp.put.host、ftp.put.port、ftp.put.username、
 * ftp.put.password、ftp.put.remote.dir、ftp.put.controlEncoding、ftp.put.retry.num、ftp.put.retry.time。
 */
public class FtpSender extends FolderScanner {
	private static final Log log = LogFactory.getLog(FtpSender.class);

	void scan() {
		File sendDir = folder("ftp.put.send.dir");
		File[] files = sendDir == null ? null : sendDir.listFiles(new BakFileFilter(this));
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile())
				execute(new DeleteFileTask(this, file));
		}
	}

	boolean uploadWithRetry(File file) {
		int retryCount = NumberUtils.toInt(context.getProperty("ftp.put.retry.num"), 1);
		// The setting is in seconds; for example, 30 gives a sleep of 30000 ms.
		int retryIntervalMillis = NumberUtils.toInt(context.getProperty("ftp.put.retry.time"), 60) * 1000;
		for (int i = 0; i < retryCount; i++) {
			if (upload(file)) {
				file.renameTo(new File(file.getPath() + ".bak"));
				return true;
			}
			log.debug("send file " + file.getName() + " error, retry " + (i + 1));
			try {
				// The sleep also follows the last failed try, so with num=3 and time=60 a file
				// that never uploads holds the calling thread for about 180 seconds; an interrupt
				// gives up at once.
				Thread.sleep(retryIntervalMillis);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	private boolean upload(File file) {
		FTPClient ftp = new FTPClient();
		InputStream in = null;
		try {
			String encoding = context.getProperty("ftp.put.controlEncoding");
			ftp.setControlEncoding(encoding == null ? "utf-8" : encoding);
			// The port falls back to 21 when the setting is missing or not a number.
			ftp.connect(context.getProperty("ftp.put.host"), NumberUtils.toInt(context.getProperty("ftp.put.port"), 21));
			if (!ftp.login(context.getProperty("ftp.put.username"), context.getProperty("ftp.put.password"))) {
				log.debug("ftp login fail!" + ftp.getReplyString());
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String remoteDir = context.getProperty("ftp.put.remote.dir");
			// When ftp.put.remote.dir is unset, a failed directory change does not count as a
			// failure, and the upload goes on in the current directory.
			if (!ftp.changeWorkingDirectory(remoteDir) && remoteDir != null) {
				log.debug("ftp change dir fail!" + ftp.getReplyString());
				return false;
			}
			in = new FileInputStream(file);
			boolean stored = ftp.storeFile(file.getName(), in);
			// Runs only after storeFile; its reply does not affect the result.
			ftp.logout();
			return stored;
		} catch (IOException e) {
			log.error("send file error:" + file.getName(), e);
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (ftp.isConnected())
					ftp.disconnect();
			} catch (IOException e) {
				log.debug("disconnect ftp error:" + e.getMessage());
			}
		}
	}
}

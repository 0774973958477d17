/*
 * Each scan moves every regular file from the receive directory into the send directory, where
 * FtpSender's scan picks it up. Nothing happens unless both directories are configured.
 */
package a.a.a.a.b.ftp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接收报文扫描模块：把接收目录(ftp.get.receive.dir，FtpDownloader 的下载目录)中的报文移入发送目录(ftp.put.send.dir)，
 * 由 FtpSender 推送。
 */
public class ReceiveScanner extends FolderScanner {
	private static final Log log = LogFactory.getLog(ReceiveScanner.class);

	void scan() throws Exception {
		File receiveDir = folder("ftp.get.receive.dir");
		File sendDir = folder("ftp.put.send.dir");
		File[] files = receiveDir == null || sendDir == null ? null : receiveDir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile()) {
				log.info("receive file:" + file.getName());
				// A name already waiting in the send directory stays in the receive directory and
				// is tried again next scan, so a pending upload is never overwritten.
				if (new File(sendDir, file.getName()).exists()) {
					log.warn("send dir already has file:" + file.getName());
					continue;
				}
				FileUtils.moveFileToDirectory(file, sendDir, true);
			}
		}
	}
}

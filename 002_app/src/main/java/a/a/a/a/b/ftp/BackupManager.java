/*
 * Each scan moves every .bak file from the send directory into the backup directory, replacing any
 * file of the same name there. Nothing happens unless both directories are configured.
 */
package a.a.a.a.b.ftp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 备份报文管理模块：把发送目录(ftp.put.send.dir)中已发送的 .bak 报文移入备份目录(ftp.put.backup.dir)。
 */
public class BackupManager extends FolderScanner {
	private static final Log log = LogFactory.getLog(BackupManager.class);

	void scan() throws Exception {
		File sendDir = folder("ftp.put.send.dir");
		File backupDir = folder("ftp.put.backup.dir");
		File[] files = sendDir == null || backupDir == null ? null : sendDir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(".bak")) {
				File dest = new File(backupDir, file.getName());
				// FileUtils.moveFile refuses an existing target, so an older backup with the same
				// name is removed first.
				FileUtils.deleteQuietly(dest);
				FileUtils.moveFile(file, dest);
				log.info("backup file:" + dest);
			}
		}
	}
}

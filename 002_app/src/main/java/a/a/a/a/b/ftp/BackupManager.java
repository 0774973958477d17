package a.a.a.a.b.ftp;

import app.ftp.core.Configurable;
import app.ftp.core.FtpContext;

/**
 * 备份报文管理模块。
 */
public class BackupManager implements Configurable {

	public void configure(FtpContext context) {
	}
}

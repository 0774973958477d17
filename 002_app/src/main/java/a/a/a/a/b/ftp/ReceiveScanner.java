package a.a.a.a.b.ftp;

import app.ftp.core.Configurable;
import app.ftp.core.FtpContext;

/**
 * 接收报文扫描模块。
 */
public class ReceiveScanner implements Configurable {

	public void configure(FtpContext context) {
	}
}

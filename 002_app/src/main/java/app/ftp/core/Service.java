/*
 * Lifecycle a host drives in the order init, start, stop, destroy.
 */
package app.ftp.core;

/**
 * 服务生命周期。
 */
public interface Service {

	void init(FtpContext context);

	void start();

	void stop();

	void destroy();
}

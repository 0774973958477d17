/*
 * Contract for modules that wire themselves up from an FtpContext.
 */
package app.ftp.core;

/**
 * 可配置的处理模块。
 */
public interface Configurable {

	void configure(FtpContext context) throws Exception;
}

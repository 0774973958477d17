/*
 * Gives modules the shared event bus and string settings by key.
 */
package app.ftp.core;

/**
 * FTP模块运行环境：事件总线和配置。
 */
public interface FtpContext {

	EventBus getEventBus();

	String getProperty(String key);
}

/*
 * Registers, removes and dispatches listeners keyed by an event name string.
 */
package app.ftp.core;

/**
 * 事件总线。
 */
public interface EventBus {

	void addListener(String key, FtpEventListener listener);

	void dispatch(String key, Object event);

	boolean removeListener(String key, FtpEventListener listener);
}

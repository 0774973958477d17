/*
 * Callback that an EventBus invokes for events under a registered key.
 */
package app.ftp.core;

/**
 * 事件监听器。
 */
public interface FtpEventListener {

	void onEvent(EventMessage event);
}

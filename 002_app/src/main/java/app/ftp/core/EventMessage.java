package app.ftp.core;

/**
 * 事件消息。
 */
public interface EventMessage {
}

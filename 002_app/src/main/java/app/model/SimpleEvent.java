/*
 * Immutable event holding a name, a source and a data object, each fixed by the constructor.
 */
package app.model;

import app.ftp.core.EventMessage;

/**
 * 事件：事件名、事件源和数据。
 */
public class SimpleEvent implements EventMessage {

	private final String name;

	private final Object source;

	private final Object data;

	public SimpleEvent(String name, Object source, Object data) {
		this.name = name;
		this.source = source;
		this.data = data;
	}
}

/*
 * Wraps one listener and one event as a Runnable, so SimpleEventBus can hand each delivery to its
 * executor.
 */
package a.a.a.a.b.event;

import app.ftp.core.EventMessage;
import app.ftp.core.FtpEventListener;

class EventDispatch implements Runnable {
	final SimpleEventBus bus;

	private final FtpEventListener actor;

	private final EventMessage event;

	EventDispatch(SimpleEventBus bus, FtpEventListener actor, EventMessage event) {

		this.bus = bus;

		this.actor = actor;

		this.event = event;
	}

	public void run() {
		actor.onEvent(event);
	}
}

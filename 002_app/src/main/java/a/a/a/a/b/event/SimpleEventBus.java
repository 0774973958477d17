/*
 * Maps each event key to a set of listeners and sends each dispatched event to every listener
 * under that key. Registration, removal and the snapshot taken in dispatch all lock the map, and
 * delivery then runs outside the lock. With an executor set, each delivery is queued as an
 * EventDispatch; with none, listeners run one after another on the caller's thread.
 */
package a.a.a.a.b.event;

import app.ftp.core.EventBus;
import app.ftp.core.EventMessage;
import app.ftp.core.FtpEventListener;
import app.model.SimpleEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class SimpleEventBus implements EventBus {
	private final Map listeners = new HashMap();

	private Executor executor;

	protected Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void addListener(String key, FtpEventListener listener) {
		synchronized (listeners) {
			Set actors = (Set) listeners.get(key);

			if (actors == null) {
				actors = new HashSet();

				listeners.put(key, actors);
			}

			// The HashSet keeps one entry when the same listener is registered twice under a key.
			actors.add(listener);
		}
	}

	public void dispatch(String key, Object event) {
		Set actors = null;

		synchronized (listeners) {
			Set current = (Set) listeners.get(key);

			if (current == null) {
				return;
			}

			// Delivering from a copy lets listeners add or remove registrations while it runs
			// without changing the set being iterated.
			actors = new HashSet();

			actors.addAll(current);
		}

		Iterator it = actors.iterator();

		while (it.hasNext()) {
			FtpEventListener actor = (FtpEventListener) it.next();

			EventMessage actualEvent = null;

			if (event instanceof EventMessage) {
				actualEvent = (EventMessage) event;
			} else {
				// A payload that is not an EventMessage is wrapped with the key and this bus as
				// its source.
				actualEvent = new SimpleEvent(key, this, event);
			}

			Executor executor = getExecutor();

			if (executor != null) {
				EventDispatch ed = new EventDispatch(this, actor, actualEvent);

				executor.execute(ed);
			} else {
				actor.onEvent(actualEvent);
			}
		}
	}

	public boolean removeListener(String key, FtpEventListener listener) {
		synchronized (listeners) {
			boolean removed = false;

			Set actors = (Set) listeners.get(key);

			if (actors != null) {
				removed = actors.remove(listener);

				// Empty sets are dropped, so a later dispatch on that key returns at once.
				if (actors.isEmpty()) {
					listeners.remove(key);
				}
			}

			return removed;
		}
	}
}

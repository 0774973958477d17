/*
 * Drives the FTP push service's lifecycle through the event bus. init must run first: it stores
 * the context, takes its bus, builds the three plugins, configures each with the context, and then
 * broadcasts EVENT_INIT. start, stop and destroy each dispatch only their own event, carrying the
 * stored context, to whatever listeners the bus holds for that key.
 */
package a.a.a.a.b.event;

import app.ftp.core.Configurable;
import app.ftp.core.EventBus;
import app.ftp.core.FtpContext;
import app.ftp.core.Service;
import a.a.a.a.b.ftp.BackupManager;
import a.a.a.a.b.ftp.FtpSender;
import a.a.a.a.b.ftp.ReceiveScanner;
import app.model.SimpleEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FtpPushModule implements Service {

	private FtpContext config;

	private EventBus bus;

	private List plugins = new ArrayList();

	public void init(FtpContext context) {
		this.config = context;
		this.bus = config.getEventBus();
		/** 注册处理模块 **/
		this.registerPlugins(plugins);

		try {
			for (Iterator it = plugins.iterator(); it.hasNext();) {
				Configurable plugin = (Configurable) it.next();
				plugin.configure(context);
			}
		} catch (Exception e) {
			// Any exception from a plugin's configure stops init before EVENT_INIT is sent and is
			// rethrown unchecked.
			throw new RuntimeException("Ftp Client Push Main init error!", e);
		}
		bus.dispatch("EVENT_INIT", new SimpleEvent("EVENT_INIT", bus, context));
	}

	public void start() {
		bus.dispatch("EVENT_START", new SimpleEvent("EVENT_START", bus, config));
	}

	public void stop() {
		bus.dispatch("EVENT_STOP", new SimpleEvent("EVENT_STOP", bus, config));
	}

	public void destroy() {
		bus.dispatch("EVENT_SHUTDOWN", new SimpleEvent("EVENT_SHUTDOWN", bus, config));
	}

	private void registerPlugins(List plugins) {
		plugins.add(new ReceiveScanner());//接收报文扫描
		plugins.add(new FtpSender());//发送报文扫描
		plugins.add(new BackupManager());//备份报文管理
	}

}

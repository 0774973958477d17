/*
 * Starts the FTP push module with the webapp when ftp.put.switch in the default settings is true,
 * and stops and then destroys it when the webapp shuts down.
 */
package app.scheduler;

import a.a.a.a.b.event.EnvConfig;
import a.a.a.a.b.event.FtpPushModule;
import app.config.ConfigLoader;
import app.ftp.core.FtpContext;
import app.ftp.core.Service;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * FTP推送服务(FtpPushModule)：配置项 ftp.put.switch 为 true 时随应用启动，应用停止时停止。
 */
public class FtpPushListener implements ServletContextListener {

	private Service module;

	public void contextInitialized(ServletContextEvent event) {
		FtpContext context = new EnvConfig(ConfigLoader.getDefault());
		// Only the exact lowercase text "true" enables the module; a missing value or "TRUE"
		// leaves module null, so contextDestroyed does nothing.
		if (!"true".equals(context.getProperty("ftp.put.switch"))) {
			return;
		}
		module = new FtpPushModule();
		module.init(context);
		module.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		if (module != null) {
			module.stop();
			module.destroy();
		}
	}
}

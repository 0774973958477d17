/*
 * Supplies an FtpContext that pairs an event bus with a settings lookup. The one-argument
 * constructor builds a SimpleEventBus backed by a fixed pool of ten threads, and the two-argument
 * constructor uses the bus it is given.
 */
package a.a.a.a.b.event;

import app.config.ConfigLoader;
import app.ftp.core.EventBus;
import app.ftp.core.FtpContext;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class EnvConfig implements FtpContext {

	private EventBus bus;

	private ConfigLoader config;

	public EnvConfig(ConfigLoader config) {
		this.bus = createBus();
		this.config = config;
	}

	public EnvConfig(EventBus eventBus, ConfigLoader config) {
		this.bus = eventBus;
		this.config = config;
	}

	private EventBus createBus() {
		SimpleEventBus bus = new SimpleEventBus();

		Executor executor = Executors.newFixedThreadPool(10);

		bus.setExecutor(executor);

		return bus;
	}

	public EventBus getEventBus() {
		return this.bus;
	}

	// 环境变量优先，未设置时读取配置
	public String getProperty(String key) {
		// A value of only whitespace counts as unset, so the ConfigLoader value is used instead.
		if (StringUtils.isBlank(System.getenv(key))) {
			return config.getString2(key);
		}
		return System.getenv(key);
	}
}

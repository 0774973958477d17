/*
 * Base for the folder-polling modules. configure must run first, because it stores the context
 * that start and folder read. Each scan runs on one scheduler thread, and execute queues extra
 * work onto that same thread so it runs between scans. start, stop and execute synchronize on the
 * instance, so replacing the timer and submitting work never interleave.
 */
package a.a.a.a.b.ftp;

import app.ftp.core.Configurable;
import app.ftp.core.EventBus;
import app.ftp.core.FtpContext;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定时扫描模块：EVENT_START 时开始每 ftp.put.scan.time 秒(默认60)扫描一次，EVENT_STOP、EVENT_SHUTDOWN 时停止。
 */
abstract class FolderScanner implements Configurable {
	private static final Log log = LogFactory.getLog(FolderScanner.class);

	FtpContext context;

	private ScheduledExecutorService timer;

	public void configure(FtpContext context) {
		this.context = context;
		EventBus bus = context.getEventBus();
		bus.addListener("EVENT_START", event -> start());
		bus.addListener("EVENT_STOP", event -> stop());
		bus.addListener("EVENT_SHUTDOWN", event -> stop());
	}

	/**
	 * A second EVENT_START while running is ignored; the first scan runs at once, and each later
	 * one waits the delay after the previous one ends, so scans never overlap.
	 */
	private synchronized void start() {
		if (timer != null)
			return;
		timer = Executors.newSingleThreadScheduledExecutor();
		timer.scheduleWithFixedDelay(() -> {
			// Caught here because an exception escaping a fixed-delay task would cancel all of its
			// later runs.
			try {
				scan();
			} catch (Exception e) {
				log.error("scan error:" + e.getMessage(), e);
			}
		}, 0, NumberUtils.toInt(context.getProperty("ftp.put.scan.time"), 60), TimeUnit.SECONDS);
	}

	private synchronized void stop() {
		if (timer != null)
			timer.shutdown();
		timer = null;
	}

	/** 在扫描线程上排队执行 */
	synchronized void execute(Runnable task) {
		if (timer != null)
			timer.execute(task);
	}

	/** 配置项指定的目录，未配置时为 null */
	File folder(String key) {
		String dir = context.getProperty(key);
		return dir == null || dir.trim().length() == 0 ? null : new File(dir);
	}

	abstract void scan() throws Exception;
}

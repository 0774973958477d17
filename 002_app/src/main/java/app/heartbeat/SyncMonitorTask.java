/*
 * Timer task that, on each tick while enabled, builds a b2e0000 request from the monitor-info
 * properties file and the running JVM and host. It fills the b2e0000.xml template in MonitorInfo's
 * base directory, posts it with HttpPoster to bank.url, and then zeroes the today counters in the
 * properties file. Values present in the properties file override live measurements; the terminal,
 * customer and operator identifiers fall back to the default config and then to generated or fixed
 * values. Any failure inside reportMonitorInfo is logged there, so the reset step is skipped for
 * that tick but later ticks still run.
 */
package app.heartbeat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import app.client.ClientConfig;
import app.client.HttpPoster;
import app.config.ConfigLoader;
import app.report.DateUtil;

/**
 * 监控信息上送任务类
 */
public class SyncMonitorTask extends TimerTask {
	private static Log log = LogFactory.getLog(SyncMonitorTask.class);
	
	/**
	 * Read once when the task is built; an absent b2ecversion key sends an empty element.
	 */
	private final String b2ecVersion = ConfigLoader.getDefault().getString3("b2ecversion", "");
	private ClientConfig settings;
	private MonitorInfo monitorInfo;
	private boolean enabled = false;
	public SyncMonitorTask(ClientConfig settings) {
		log.info("同步监控信息任务启动,构造 MonitorTask.....");
		this.settings = settings;
		this.monitorInfo = MonitorInfo.getInstance();
		// The switch is read once; a task constructed while off stays idle on every tick.
		this.enabled = this.settings.isSwitchOn();
	}
	@Override
	public void run() {
		if (enabled) {
			log.info("同步监控信息，准备b2e0000交易.....时间： "+DateUtil.getNow());
			try {
				reportMonitorInfo();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("微前置监控出现异常......");
				// cancel stops only this task; other tasks scheduled on the same Timer keep
				// running.
				this.cancel();
			}
		}
	}
	/**
	 * 利用监控信息文件组织并执行b2e0000交易（上送监控信息）
	 */
	public void reportMonitorInfo() {
		try {
			// A fresh load on every call, so counters changed on disk since the previous tick are
			// reported.
			PropertiesConfiguration config = new PropertiesConfiguration(
					monitorInfo.getMonitorInfoFile());

			String termId = "";
			String trnId = "";
			String custId = "";
			String cusOpr = "";
			String trnCod = "";
			String ip = "";
			String allMemory = "";
			String remainMemory = "";
			String cpuCount = "";
			String jdkVersion = "";
			String jdkPath = "";
			String osName = "";
			String osPlatform = "";
			String osVersion = "";
			String workspace = "";
			String callCount = "";
			String callCount1s = "";
			String callCount1to5s = "";
			String callCount5s = "";
			String maxReturnTime = "";
			String whenMaxReturnTime = "";
			String todayCallCount = "";
			String todayCallCount1s = "";
			String todayCallCount1to5s = "";
			String todayCallCount5s = "";
			String todayMaxReturnTime = "";
			String todayWhenMaxReturnTime = "";
			String caEndTime = "";
			String cFreeSpace = "";

			termId = config.getString("termid");
			// trnid is the only identifier given a default here; the other three may come back
			// null and are resolved below.
			trnId = config.getString("trnid", "0");
			custId = config.getString("custid");
			cusOpr = config.getString("cusopr");
			trnCod = "b2e0000";

			// Fallback chain: file value, then default config termid, then buildTermId when that
			// is empty or 0.
			if (termId == null || "".equals(termId)) {
				termId = ConfigLoader.getDefault().getString3("termid", "");
				if (termId == null || "".equals(termId) || "0".equals(termId)) {
					termId = buildTermId();
				}
			}

			// A blank or 0 customer id from both sources becomes 00000, so custId is never empty
			// after this block.
			if (custId == null || "".equals(custId)) {
				custId = ConfigLoader.getDefault().getString3("custid", "");
				if (custId == null || "".equals(custId) || "0".equals(custId)) {
					custId = "00000";
				}
			}

			if (cusOpr == null || "".equals(cusOpr)) {
				cusOpr = ConfigLoader.getDefault().getString3("cusopr", "");
				if (cusOpr == null || "".equals(cusOpr) || "0".equals(cusOpr)) {
					cusOpr = "00000";
				}
			}

			Runtime r = Runtime.getRuntime();
			Properties props = System.getProperties();

			// IP
			ip = InetAddress.getLocalHost().getHostAddress();
			// Free space of the c: path, taken before the override so it serves as the cfreespace
			// default.
			File f = new File("c:");
			float i = (float) f.getFreeSpace();
			StringBuffer s = new StringBuffer();
			DecimalFormat df = new DecimalFormat(".00");
			// Bytes are converted to gigabytes with two decimals, e.g. 21474836480 / 1024 / 1024 /
			// 1024 = 20.0, formatted 20.00, then parsed back to 20.0.
			float j = Float.valueOf(df.format(i / 1024 / 1024 / 1024));
			// Each getString(key, default) uses the live measurement only when the key is missing,
			// so a file entry always wins.
			ip = config.getString("b2ecip", ip);
			allMemory = config.getString("jvmallmemory", r.totalMemory() + "");
			remainMemory = config.getString("jvmremainmemory", r.freeMemory()
					+ "");
			cpuCount = config.getString("jvmcpucount", r
					.availableProcessors()
					+ "");

			jdkVersion = config.getString("jdkversion", props
					.getProperty("java.version"));
			jdkPath = config.getString("jdkpath", props
					.getProperty("java.home"));
			osName = config.getString("osname", props.getProperty("os.name"));
			osPlatform = config.getString("osplatform", props
					.getProperty("os.arch"));
			osVersion = config.getString("osversion", props
					.getProperty("os.version"));
			workspace = config.getString("workspace", props
					.getProperty("user.dir"));

			// Only callcount defaults to empty; the other counters default to 0 so a missing key
			// still sends a number.
			callCount = config.getString("callcount", "");
			callCount1s = config.getString("callcount1s", "0");
			callCount1to5s = config.getString("callcount1to5s", "0");
			callCount5s = config.getString("callcount5s", "0");
			maxReturnTime = config.getString("maxreturntime", "0");
			whenMaxReturnTime = config.getString("whenmaxreturntime", "");
			todayCallCount = config.getString("todaycallcount", "0");
			todayCallCount1s = config.getString("todaycallcount1s", "0");
			todayCallCount1to5s = config.getString("todaycallcount1to5s", "0");
			todayCallCount5s = config.getString("todaycallcount5s", "0");
			todayMaxReturnTime = config.getString("todaymaxreturntime", "0");
			todayWhenMaxReturnTime = config.getString("todaywhenmaxreturntime",
					"");
			caEndTime = config.getString("caendtime", "");
			cFreeSpace = config.getString("cfreespace", j + "");

			String today = DateUtil.getToday();
			String now = DateUtil.getNow();
			today = today.concat(now);

			SAXReader saxReader = new SAXReader();
			Document doc;
			// The template is read from disk on every call; edits to b2e0000.xml take effect on
			// the next tick.
			doc = saxReader
					.read(new File(monitorInfo.getBaseDir() + "b2e0000.xml"));
			String resXML;

			// Each element chain must exist in the template: a missing element makes element()
			// return null and setText throw, which skips the post and the reset for this tick.
			doc.getRootElement().element("head").element("termid").setText(
					termId);
			doc.getRootElement().element("head").element("trnid").setText(trnId);
			doc.getRootElement().element("head").element("custid").setText(
					custId);
			doc.getRootElement().element("head").element("cusopr").setText(
					cusOpr);
			doc.getRootElement().element("head").element("trncod").setText(
					trnCod);

			// All request fields live under trans/trn-b2e0000-rq/b2e0000-rq; the template supplies
			// element order and any untouched defaults.
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("b2ecip").setText(ip);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("jvmallmemory").setText(
							allMemory);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("jvmremainmemory").setText(
							remainMemory);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("jvmcpucount").setText(
							cpuCount);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("jdkversion").setText(
							jdkVersion);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("jdkpath").setText(jdkPath);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("osname").setText(osName);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("osplatform").setText(
							osPlatform);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("osversion").setText(
							osVersion);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("workspace").setText(
							workspace);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("b2ecversion").setText(
							b2ecVersion);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("callcount").setText(
							callCount);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("callcount1s").setText(
							callCount1s);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("callcount1to5s").setText(
							callCount1to5s);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("callcount5s").setText(
							callCount5s);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("maxreturntime").setText(
							maxReturnTime);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("whenmaxreturntime").setText(
							whenMaxReturnTime);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaycallcount").setText(
							todayCallCount);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaycallcount1s").setText(
							todayCallCount1s);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaycallcount1to5s")
					.setText(todayCallCount1to5s);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaycallcount5s").setText(
							todayCallCount5s);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaymaxreturntime")
					.setText(todayMaxReturnTime);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("todaywhenmaxreturntime")
					.setText(todayWhenMaxReturnTime);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("caendtime").setText(
							caEndTime);

			doc.getRootElement().element("trans").element("trn-b2e0000-rq")
					.element("b2e0000-rq").element("cfreespace").setText(
							cFreeSpace);

			// Sets the encoding named in the XML declaration that asXML writes.
			doc.setXMLEncoding("utf-8");
			resXML = doc.asXML();

			if (custId == null || "".equals(custId)) {
				// 如果没有总行客户号不发送请求XML
			} else {
				// Connect timeout defaults to 180 * 1000 = 180000 ms and soTimeout to -1 when
				// absent from the default config.
				HttpPoster.post(resXML, ConfigLoader.getDefault().getInt(
						"timeout", 180 * 1000), ConfigLoader.getDefault()
						.getInt("soTimeout", -1), ConfigLoader.getDefault()
						.getString2("bank.url"));
			}
			// Runs only after the post returns normally, so counters are kept for the next report
			// whenever building or sending fails.
			resetTodayStats();
		} catch (Exception e) {
			log.debug("监控执行失败....");
			e.printStackTrace();
		} finally {
			log.debug("监控执行完毕....");
		}
	}

	/**
	 * Builds E followed by each byte of the local host address as three digits, e.g. bytes 10, -1,
	 * 0, 7 give E010255000007.
	 */
	private static String buildTermId() {
		DecimalFormat df = new DecimalFormat("000");
		try {
			byte[] agentID = InetAddress.getLocalHost().getAddress();
			StringBuilder id = new StringBuilder("E");
			for (int i = 0; i < agentID.length; i++) {
				// Java bytes are signed, so values 128-255 arrive negative; adding 256 restores
				// them, e.g. -1 becomes 255.
				if (agentID[i] < 0) {
					id.append(String.valueOf(agentID[i] + 256));
				} else {
					id.append(df.format(agentID[i]));
				}
			}
			return id.toString();
		} catch (Exception e) {
			// Wrapped unchecked so reportMonitorInfo's catch handles it and no report is sent that
			// tick.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 信息上送后重置当日统计
	 * 
	 */
	public void resetTodayStats() {

		long todayCount = 0L;
		long todayCount1s = 0L;
		long todayCount1to5s = 0L;
		long todayCount5s = 0L;
		long todayMaxTime = 0L;
		long currentTimeMillis = System.currentTimeMillis();
		// Millisecond pattern; this marks the point from which the cleared today statistics count.
		String todayWhenMaxTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
		.format(currentTimeMillis);

		FileInputStream fis = null;// 产生对磁盘某文件的读操作
		FileOutputStream fos = null;
		try {
			// 清零
			String propFileName = MonitorInfo.getInstance()
					.getMonitorInfoFile();
			File file = new File(propFileName);
			Properties props = new Properties();

			PropertiesConfiguration config = new PropertiesConfiguration(
					propFileName);

			// The input is closed before the output opens on the same file, so the file is not
			// read while it is being truncated.
			fis = new FileInputStream(file);

			props = new Properties();
			props.load(fis);
			fis.close();

			// 交易次数;
			props.setProperty("todaycallcount", todayCount + "");
			// 0~1s;
			props.setProperty("todaycallcount1s", todayCount1s + "");
			// 1~5s;
			props.setProperty("todaycallcount1to5s", todayCount1to5s + "");
			// 5s~无限;
			props.setProperty("todaycallcount5s", todayCount5s + "");
			// 最慢时间;
			props.setProperty("todaymaxreturntime", todayMaxTime + "");
			// 最慢时间发生时间;
			props.setProperty("todaywhenmaxreturntime", todayWhenMaxTime + "");

			fos = new FileOutputStream(file);
			// store writes every key back with an empty comment line and a timestamp line;
			// existing comments and key order in the file are not kept.
			props.store(fos, "");
			fos.close();

		} catch (ConfigurationException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Streams already closed above are closed again here; closing a closed file stream has
			// no effect, and this covers paths where an exception skipped the earlier close.
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}
}

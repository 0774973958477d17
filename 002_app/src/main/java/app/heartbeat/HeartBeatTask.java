/*
 * Builds and posts a heartbeat message each time the timer fires, but only if the client's switch
 * is on. sendHeartBeat takes header ids and host metrics first from the monitor properties file,
 * then from the default ConfigLoader or the live runtime. It fills them into the
 * b2e0000heartbeat.xml template under the monitor base directory and posts the result to
 * "bank.url" through HttpPoster.
 */
package app.heartbeat;

import java.io.File;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.TimerTask;

import app.client.ClientConfig;
import app.client.HttpPoster;
import app.config.ConfigLoader;
import app.report.DateUtil;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class HeartBeatTask extends TimerTask {
	private static Log log = LogFactory.getLog(HeartBeatTask.class);
	/**
	 * Read once per instance, with an empty default, and written into every heartbeat this task
	 * sends.
	 */
	private final String version = ConfigLoader.getDefault().getString3("b2ecversion", "");
	private ClientConfig config;
	private MonitorInfo paths;
	private boolean enabled = false;
	
	public HeartBeatTask(ClientConfig config){
		log.info("心跳任务启动,构造 HeartBeatTask.....");
		this.config = config;
		paths = MonitorInfo.getInstance();
		// Captured at construction; changing the configuration later does not turn an existing
		// task on or off.
		this.enabled = config.isSwitchOn();
	}
	@Override
	public void run() {
		if(!enabled) return;
		log.info("心跳任务启动,构造 HeartBeatTask.....时间： " + DateUtil.getNow());
		try {
			this.sendHeartBeat();
		} catch (Exception e) {
			e.printStackTrace();
			log.error("微前置心跳出现异常......");
			// Cancelling stops all later runs of this task on its timer.
			cancel();
		}
	}
	
	public void sendHeartBeat(){
		PropertiesConfiguration pc = null;
		try{	
			// The monitor file is reloaded on every run, so edits to it apply at the next
			// heartbeat.
			pc  = new PropertiesConfiguration(paths.getMonitorInfoFile());
			String resContent = "";
			String transdate = "";
			String curday = "";
			String curtime = "";
			String trnid = "";
			
			String termid = pc.getString("termid");
			trnid = pc.getString("trnid","0");
			String custid = pc.getString("custid");
			String cusopr = pc.getString("cusopr");
			String trncod = "b2e0000";
			// Each header id falls back in order: monitor file, then the default configuration,
			// then a built value. In the configuration "0" also counts as unset, but in the
			// monitor file it does not. With no termid anywhere, buildTermId supplies one; custid
			// and cusopr become "00000".
			if(termid==null||"".equals(termid)){
				termid = ConfigLoader.getDefault().getString3("termid","");
				if(termid==null||"".equals(termid)||"0".equals(termid)){
					termid = buildTermId();
				}
			}
			if(custid==null||"".equals(custid)){
				custid = ConfigLoader.getDefault().getString3("custid","");
				if(custid==null||"".equals(custid)||"0".equals(custid)){
					custid = "00000";
				}
			}
			if(cusopr==null||"".equals(cusopr)){
				cusopr = ConfigLoader.getDefault().getString3("cusopr","");
				if(cusopr==null||"".equals(cusopr)||"0".equals(cusopr)){
					cusopr = "00000";
				}
			}
			Runtime rt = Runtime.getRuntime();
			Properties sp = System.getProperties();
			String ip = InetAddress.getLocalHost().getHostAddress();	
			// Free space on "c:" in bytes is turned into gigabytes with two decimals: 53687091200
			// bytes gives "50.00", then 50.0 as a float, sent as "50.0". If "c:" names no
			// partition, getFreeSpace returns 0 and "0.0" is sent.
			float cf = new File("c:").getFreeSpace();
			StringBuffer cb = new StringBuffer();
			DecimalFormat df = new DecimalFormat(".00");
			cf = Float.valueOf(df.format((float)((float)(cf/1024)/1024)/1024));
			// Each metric below is taken from the monitor file when present there, else measured
			// live from the JVM and system properties.
			ip = pc.getString("b2ecip",ip);
			String jvmallmemory = pc.getString("jvmallmemory",rt.totalMemory()+"");
			String jvmremainmemory = pc.getString("jvmremainmemory",rt.freeMemory()+"");
			String jvmcpucount = pc.getString("jvmcpucount",rt.availableProcessors()+"");
			String jdkversion = pc.getString("jdkversion",sp.getProperty("java.version"));
			String jdkpath = pc.getString("jdkpath",sp.getProperty("java.home"));
			String osname = pc.getString("osname",sp.getProperty("os.name"));
			String osplatform = pc.getString("osplatform",sp.getProperty("os.arch"));
			String osversion = pc.getString("osversion",sp.getProperty("os.version"));
			String workspace = pc.getString("workspace",sp.getProperty("user.dir"));
			String caendtime = pc.getString("caendtime","");
			String cfreespace = pc.getString("cfreespace",cf+"");
			curday = DateUtil.getToday();
			curtime = DateUtil.getNow();
			transdate = curday.concat(curtime);
			//读取XML生成消息内容
			Document doc = new SAXReader().read(new File(paths.getBaseDir()+"b2e0000heartbeat.xml"));
			doc.getRootElement().element("head").element("termid").setText(termid);
			doc.getRootElement().element("head").element("trnid").setText(trnid);
			doc.getRootElement().element("head").element("custid").setText(custid);
			doc.getRootElement().element("head").element("cusopr").setText(cusopr);
			doc.getRootElement().element("head").element("trncod").setText(trncod);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("b2ecip").setText(ip);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("jvmallmemory").setText(jvmallmemory);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("jvmremainmemory").setText(jvmremainmemory);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("jvmcpucount").setText(jvmcpucount);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("jdkversion").setText(jdkversion);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("jdkpath").setText(jdkpath);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("osname").setText(osname);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("osplatform").setText(osplatform);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("osversion").setText(osversion);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("workspace").setText(workspace);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("b2ecversion").setText(version);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("caendtime").setText(caendtime);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("cfreespace").setText(cfreespace);
			doc.getRootElement().element("trans").element("trn-b2e0000-rq").element("b2e0000-rq").element("remark1").setText("B2ecHeartBeat");
			doc.setXMLEncoding("utf-8");
			String reqBody = doc.asXML();
			if(custid!=null&&!("".equals(custid))){
				// The timeout defaults to 180000 ms, but HttpPoster applies timeouts only from its
				// first call in the process.
				resContent = HttpPoster.post(reqBody, ConfigLoader.getDefault().getInt("timeout", 180000), ConfigLoader.getDefault().getInt("soTimeout", -1), ConfigLoader.getDefault().getString2("bank.url"));
			}
		}catch(Exception e){
			// Failures are logged at debug level and swallowed, so the task is not cancelled and
			// the next run tries again.
			log.debug("心跳执行失败....");
			e.printStackTrace();
		}finally{
			log.debug("心跳执行完毕....");
		}
	}
	
	private static String buildTermId() {
		DecimalFormat df = new DecimalFormat("000");
		try {
			byte[] ips = InetAddress.getLocalHost().getAddress();
			StringBuilder result = new StringBuilder("E");
			for (int i = 0; i < ips.length; i++) {
				if (ips[i] < 0) {
					result.append(String.valueOf((int) (ips[i] + 256)));
				} else {
					result.append(df.format((int) ips[i]));
				}
			}
			return result.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Runs as a Commons Chain step that forwards the request XML held under reqXml to the bank over
 * HTTP and stores the reply under rspXml. The body sent is the request prefixed with two 16-digit,
 * zero-padded numbers: total and free JVM memory in KB. Failures are logged and rethrown as
 * ConfigException, with code 1024 for unexpected errors and 1022 for an empty reply. When the
 * b2e0000.switch setting is "true", each call's elapsed time is also folded into a
 * properties-based monitor file, together with host, JVM and disk details.
 */
package app.bank.command;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.heartbeat.MonitorInfo;
import app.http.HttpConnector;
import app.report.MessageFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class BankRequestCommand implements Command {
	private static final Log log = LogFactory.getLog(BankRequestCommand.class);
	private static final Log datagramLog = LogFactory.getLog("datagram");
	public BankRequestCommand() {
		
	}
	/**
	 * Returns false so the chain goes on to later commands; errors leave as a ConfigException
	 * rather than as a return value.
	 */
	public boolean execute(Context context) throws Exception {
		String rspXml ="";
		long start = System.currentTimeMillis();
		try {
			// ConfigException codes from sendToBank pass through unchanged; any other exception is
			// logged and replaced by code 1024.
			try {
				rspXml = this.sendToBank(context);
			} catch (ConfigException e) {
				log.error(e, e);
				throw e;
			} catch (Exception e) {
				log.error("发送网银" + e.toString(), e);
				throw new ConfigException("1024");
			}
		} catch (ConfigException e) {
			log.error(e, e);
			throw e;
		} catch (Exception e) {
			log.error("发送网银前" + e.toString(), e);
			throw new ConfigException("1024");
		}
		// Monitoring runs only after a successful send, and exceptions from it are printed and
		// swallowed so they do not stop the response from being stored.
		try{
			String isPing = ConfigLoader.getDefault().getString("b2e0000.switch");
			if("true".equals(isPing)){
				long end = System.currentTimeMillis();
				// Elapsed milliseconds cover only the sendToBank call, measured from start.
				long elapsed = end - start;
				String getdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(end);
				recordMonitor(context,elapsed,getdt);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		context.put("rspXml", rspXml);
		
		return (false);
	}
	
	/**
	 * Updates the monitor file with counters for this call; returntimes is the elapsed
	 * milliseconds and getdt the formatted finish time. Returns an empty string on every path.
	 */
	public String recordMonitor(Context context,long returntimes,String getdt){
		
		String ftpReqXml = (String) context.get("reqXml");
		
		String tremid = "";
		String custid = "";
		String cusopr = "";
		int start = 0;
		int end = 0;
		// Tags are recognised only after index 0; 8 is the length of each opening tag such as
		// <termid>, and the value runs up to the closing tag.
		if(ftpReqXml.indexOf("<termid>")>0){
			start = ftpReqXml.indexOf("<termid>");
			end = ftpReqXml.indexOf("</termid>");
			tremid = ftpReqXml.substring(start+8, end);
		}
		if(ftpReqXml.indexOf("<custid>")>0){
			start = ftpReqXml.indexOf("<custid>");
			end = ftpReqXml.indexOf("</custid>");
			custid = ftpReqXml.substring(start+8, end);
		}
		if(ftpReqXml.indexOf("<cusopr>")>0){
			start = ftpReqXml.indexOf("<cusopr>");
			end = ftpReqXml.indexOf("</cusopr>");
			cusopr = ftpReqXml.substring(start+8, end);
			
		}
		//获得监控文件内容
		synchronized (BankRequestCommand.class) {
		try {
			//监控文件路径
			String monitorFilePath = MonitorInfo.getInstance().getMonitorInfoFile();
			File file = new File(monitorFilePath);
			PropertiesConfiguration configuration = new PropertiesConfiguration(
					monitorFilePath);  
			//获得以前的数据
			long callcount = configuration.getLong("callcount", 0);
			long callcount1s = configuration.getLong("callcount1s", 0);
			long callcount1to5s = configuration.getLong("callcount1to5s", 0);
			long callcount5s = configuration.getLong("callcount5s", 0);
			long callmaxreturntime = configuration.getLong("maxreturntime", 0);
			String callmaxreturntimetime = configuration.getString("whenmaxreturntime", getdt);
			long callcounttoday = configuration.getLong("todaycallcount", 0);
			long callcount1std = configuration.getLong("todaycallcount1s", 0);
			long callcount1to5std = configuration.getLong("todaycallcount1to5s", 0);
			long callcount5std = configuration.getLong("todaycallcount5s", 0);
			long callmaxreturntimetoday = configuration.getLong("todaymaxreturntime", 0);
			String callmaxreturntimetimetoday = configuration.getString("todaywhenmaxreturntime", getdt);
			//新的统计数据
			long newCallcount = callcount + 1;
			long newCallcountToday = callcounttoday + 1;
			// The buckets are up to 1000 ms, 1001 to 5000 ms, and above 5000 ms; for example, 2500
			// ms adds one to both callcount1to5s and todaycallcount1to5s.
			if(returntimes<=1000){
				callcount1s +=1;
				callcount1std +=1;
			}else if(returntimes>1000 && returntimes<=5000){
				callcount1to5s +=1;
				callcount1to5std +=1;
			}else {
				callcount5s +=1;
				callcount5std +=1;
			}
			// A maximum and its timestamp change only on a strictly larger time, so a tie keeps
			// the earlier timestamp.
			if(returntimes>callmaxreturntime){
				callmaxreturntime = returntimes;
				callmaxreturntimetime = getdt;
			}
			if(returntimes>callmaxreturntimetoday){
				callmaxreturntimetoday = returntimes;
				callmaxreturntimetimetoday = getdt;
			}
			// The file is reloaded as plain Properties so that keys not set below are kept when it
			// is rewritten.
			FileInputStream is = new FileInputStream(file);
			Properties props = new Properties();
			props.load(is);
			is.close();
			if(props.isEmpty()){
				log.info("monitorFile is empty!");
			}
			//JVM相关参数
			Runtime runtime = Runtime.getRuntime();
			Properties sysProperties = System.getProperties();
			//主机地址
			InetAddress address = InetAddress.getLocalHost();
			String b2eip = address.getHostAddress();  
			// termid falls back to "0" when it is absent, while custid and cusopr keep whatever
			// values the file already held.
			props.setProperty("termid", "0");
			if (tremid!=null && !"".equals(tremid))
				props.setProperty("termid", tremid);
			
			if (custid!=null && !"".equals(custid))
				props.setProperty("custid", custid);
			
			if (cusopr!=null && !"".equals(cusopr))
				props.setProperty("cusopr", cusopr);
				//计算磁盘剩余空间信息
				File win = new File("c:");
				float sysFreeSize = (float) win.getFreeSpace();
				DecimalFormat df  = new DecimalFormat(".00");
				StringBuffer freeSizeTemp = new StringBuffer();
				// Converts bytes to GB with two decimals; for example, 53687091200 bytes gives
				// "50.00", which is stored as the float text "50.0".
				freeSizeTemp = freeSizeTemp.append(df.format(
						(sysFreeSize/1024/1024/1024)));
				float freeSize = Float.valueOf((freeSizeTemp.toString()));
				//ip地址
				props.setProperty("b2ecip",b2eip);
				//JVM内存总容量（单位：字节）
				props.setProperty("jvmallmemory", runtime.totalMemory()+"");
				//JVM内存剩余容量（单位：字节）
				props.setProperty("jvmremainmemory", runtime.freeMemory()+"");
				//CPU核数（单位：个）
				props.setProperty("jvmcpucount", runtime.availableProcessors()+"");
				//JDK版本
				props.setProperty("jdkversion", sysProperties.getProperty("java.version"));
				//JDK路径
				props.setProperty("jdkpath", sysProperties.getProperty("java.home"));
				//操作系统名称
				props.setProperty("osname", sysProperties.getProperty("os.name"));
				//操作系统平台
				props.setProperty("osplatform", sysProperties.getProperty("os.arch"));
				//操作系统版本
				props.setProperty("osversion", sysProperties.getProperty("os.version"));
				//应用所在路径
				props.setProperty("workspace", sysProperties.getProperty("user.dir"));
				
				props.setProperty("callcount", newCallcount+"");
				props.setProperty("callcount1s", callcount1s+"");
				props.setProperty("callcount1to5s", callcount1to5s+"");
				props.setProperty("callcount5s", callcount5s+"");
				props.setProperty("maxreturntime", callmaxreturntime+"");
				props.setProperty("whenmaxreturntime", callmaxreturntimetime);
				props.setProperty("todaycallcount", newCallcountToday+"");
				props.setProperty("todaycallcount1s", callcount1std+"");
				props.setProperty("todaycallcount1to5s", callcount1to5std+"");
				props.setProperty("todaycallcount5s", callcount5std+"");
				props.setProperty("todaymaxreturntime", callmaxreturntimetoday+"");
				props.setProperty("todaywhenmaxreturntime", callmaxreturntimetimetoday);
				props.setProperty("cfreespace", freeSize+"");
				// Rewrites the whole file; Properties.store writes an empty header comment and a
				// timestamp comment before the keys.
				FileOutputStream fos = new FileOutputStream(file);
				props.store(fos, "");
				fos.close();
				} catch (ConfigurationException e) {
						e.printStackTrace();
				} catch (FileNotFoundException e) {
						e.printStackTrace();
				} catch (IOException e) {
						e.printStackTrace();
			}
		}
		
		return "";
	}
	
	/**
	 * 与网银后台服务通讯
	 * 取context中建立的reqXml字符串
	 * 返回值 rsp（返回报文）
	 */
	public String sendToBank(Context context) throws Exception {
		// 请求包
		String reqXml = (String) context.get("reqXml");			
		datagramLog.info("发送网银请求:" + MessageFilter.maskFiltered(reqXml));
		Runtime runtime = Runtime.getRuntime();
		// Memory figures are in KB, each left-padded with zeros to 16 digits, so 262144 becomes
		// 0000000000262144 and the prefix is 32 characters.
		long allMemery = runtime.totalMemory()/1024;
		long freeMemery = runtime.freeMemory()/1024;
		String all = allMemery + "";
		String free = freeMemery +"";
		String maxText = "0000000000000000";
		all = maxText.substring(0, maxText.length() - all.length()) + all;
		free = maxText.substring(0, maxText.length() - free.length()) + free;
		reqXml = all + free + reqXml;
		// 返回包
		String rcv = HttpConnector.getInstance().post(reqXml);
		datagramLog.info("接收网银应答:" + (rcv == null ? rcv : MessageFilter.maskFiltered(rcv)));
		if (rcv == null|| "".equals(rcv)) {
		throw new ConfigException("1022");
		}
		return rcv;
	}
	
	 
	
}

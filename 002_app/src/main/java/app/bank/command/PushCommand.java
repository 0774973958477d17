/*
 * Pushes the reqtp message to a customer over a socket or over HTTP, as chosen by connecttype in
 * configureforpush.properties, and stores the reply as rsptp. For HTTP the target URL is picked by
 * transaction code through trn2url. Errors come out as ConfigException, and the encoding name in
 * the reply is rewritten to match the request's.
 */
package app.bank.command;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.http.XmlPushClient;
import app.push.PushClient;
import app.report.MessageFilter;
import app.report.StringUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PushCommand implements Command {
	private static final Log log = LogFactory.getLog(PushCommand.class);
	private static final Log datagramLog = LogFactory.getLog("datagram");
	public boolean execute(Context context) throws Exception {
		String rsptp;
		String reqtp ;
		reqtp =  (String) context.get("reqtp");
		// 发送请求
		try {
			try {
				rsptp = this.sendToCustomer(context);
			} catch (ConfigException e) {
				log.error(e, e);
				throw e;
			} catch(Exception e) {
				log.error("发送客户信息" + e.toString(), e);
				throw new ConfigException("1024");
			}
		} catch (ConfigException e) {
			log.error(e, e);
			throw e;
		} catch(Exception e) {
			log.error("发送客户信息" + e.toString(), e);
			throw new ConfigException("1024");
		}

		/** 做个转码处理 */
		String reqEncoding = StringUtil.getAttributeValue("encoding", reqtp);
		String rspEncoding = StringUtil.getAttributeValue("encoding", rsptp);
		// replaceAll treats the encoding name as a regex; for example, a GBK request and a UTF-8
		// reply turn every "UTF-8" in the reply into "GBK".
		if (!reqEncoding.equals(rspEncoding))
			rsptp = rsptp.replaceAll(rspEncoding, reqEncoding);
		context.put("rsptp", rsptp);
		context.put("reqtp", reqtp);

		/** 成功处理流程 */
		return (false);
	}
	/**
	 * 推送客户的交易
	 * 
	 * @return String 执行响应结果
	 */
	public String sendToCustomer(Context context) throws Exception {
		// 返回值
		String rcv = "";
		// 配置信息
		ConfigLoader config = ConfigLoader.forFile("configureforpush.properties");
		// 得到连接类型
		String connectType = config.getStringOrDefault("connecttype", "http");
		//获取银行返回的参数
		String reqtp = (String) context.get("reqtp");
		if (reqtp == null) {
			throw  new ConfigException("1021");
		}
		datagramLog.info("向客户推送信息:=" + MessageFilter.maskFiltered(reqtp));
		// Any other connecttype leaves rcv empty, which ends in code 1022.
		if (connectType.equals("socket")) {
			// 用SOCKET数据传输
			rcv = PushClient.getInstance().send(reqtp);
		} else if (connectType.equals("http")) {
			// 用http数据传输xml
			XmlPushClient xml = XmlPushClient.getInstance();
			// The URL is set on the client from getInstance just before each post.
			xml.setUrl(getCustUrl(config, reqtp));
			rcv = xml.post(reqtp);
		}
		datagramLog.info("接收主动推送响应信息:=" + rcv);
		if (rcv == null || "".equals(rcv)) {
			throw new ConfigException("1022");
		}
		return rcv;
	}
	/**
	 * Starts from the url setting; the first trn2url entry at index i that contains the trncod
	 * value selects the setting url plus i. For example, trn2url "b2e0004;b2e0005" with trncod
	 * b2e0005 selects url1. On any error the default url is kept.
	 */
	private String getCustUrl(ConfigLoader config, String reqtp) {
		String key = "url";
		// 得到默认的给行推送的URL
		String url = config.getString(key);
		// 根据交易码得到的url给该交易推送的地址
		try {
			// 得到交易码
			String tranTag = extractTag("trncod", reqtp);
			// 交易码列表，以分号分隔，所在序号对应url配置项的后缀
			String _trn2url = config.getStringOrDefault("trn2url", "");
			String [] arr = _trn2url.split(";"); 
			for (int i = 0; i < arr.length; i++) {
				if(arr[i].indexOf(tranTag) != -1) {
					url = config.getString(key.concat(Integer.toString(i)));
					break;
				}
			}
		} catch (Exception e) {			
			log.error(PushCommand.class.getName() + "getCustUrl, ", e);
		}
		log.info("getCustUrl=" + url);
		return url;
	}
	/**
	 * 根据标签解析xml文件。
	 * 
	 */
	private static String extractTag(String tag, String xmlBuffer) {
		String ret = null;
		if (xmlBuffer != null) {
			ret = StringUtil.substringBetween(xmlBuffer, "<" + tag + ">",
					"</" + tag + ">");
			// Assumes the result of substringBetween still carries both tags; this strips the
			// opening tag and everything from the last "<".
			ret = ret.substring(("<" + tag + ">").length(),
					ret.lastIndexOf("<"));
		}
		return ret;
	}

}

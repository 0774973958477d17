/*
 * Timer task that drains pending account-balance records with the same loop as
 * AccountDetailPushTask, differing in transaction code and callback marker. It fetches with
 * C000060001 and forwards each payload from character 28 by socket or HTTP per connecttype. It
 * then posts C000080001 with marker 2, the 20-character record number and the forwarding response.
 * The run stops at a short reply, a status other than 5600000, a push flag other than 1, a header
 * without payload, a failed callback or an exception.
 */
package app.heartbeat;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.http.HttpConnector;
import app.http.JsonPushClient;
import app.push.PushClient;

public class BalancePushTask extends TimerTask {
	private static Log log = LogFactory.getLog(BalancePushTask.class);
	private ClientConfig settings;
	private boolean enabled = false;

	public BalancePushTask(ClientConfig settings) {
		log.info("交易状态更新任务启动，构造 RetBalanceTask 实例.....");
		this.settings = settings;
		// Captured once at construction; a task built while the switch is off never pushes.
		this.enabled = this.settings.isSwitchOn();
	}

	@Override
	public void run() {
		if (enabled) {
			String trncod=null;
			String confirmResult=null;
			// Marker placed before sor_nbr in the C000080001 callback so balance results carry 2
			// where detail results carry 5.
			String requestType ="2";
			String termid=null;
			String custid=null;
			String cusopr=null;

			try {
				// One record per pass; the loop repeats immediately until a reply ends it.
				while (true) {
					String rsXml = HttpConnector.getInstance().post(
							"<trncod>C000060001</trncod>");
					log.info("<trncod>C000060001</trncod>--获取待推送账户余额数据:"+rsXml);
					if (rsXml == null || rsXml.length() < 7) {
						log.info("<trncod>C000060001</trncod>--CSPJ未返回数据或者不足7位" + rsXml);
						break;
					}
					String res_code = rsXml.substring(0, 7);
					if (!"5600000".equals(res_code)) {
						log.info("<trncod>C000060001</trncod>--CSPJ返回非5600000" + rsXml);
						break;
					}
					// Characters 0-6 status, 7 flag and 8-27 record number make 28, so a shorter
					// reply cannot be split.
					if (rsXml.length() < 28) {
						log.info("<trncod>C000060001</trncod>--CSPJ返回数据不足28位" + rsXml);
						break;
					}
					String pushSwitch = rsXml.substring(7, 8);
					String sor_nbr = rsXml.substring(8, 28);
					if ("1".equals(pushSwitch)) {
						// 通过配置文件读取连接类型：http or socket
						ConfigLoader config = ConfigLoader
								.forFile("configureforpush.properties");
						String connectType = config.getString3("connecttype",
								"http");
						String response;
						// A reply of exactly 28 characters has a header but no payload and ends
						// the run.
						if (rsXml.length() == 28) {
							log
									.info("<trncod>C000060001</trncod>--CSPJ返回数据没有大于28位"
											+ rsXml);
							break;
						}
						// The match is exact and case-sensitive; anything else, including the http
						// default, goes through JsonPushClient.
						if (connectType.equals("socket")) {
							// socket 上送
							response = PushClient.getInstance().send(
									rsXml.substring(28));
						} else {
							// http 上送
							response = JsonPushClient.getInstance().post(
									rsXml.substring(28));
						}
						log.info("雄安返回账户余额接收的响应：" + response);
						String c0080001Rs = HttpConnector.getInstance().post(
								"<trncod>C000080001</trncod>" + requestType
										+ sor_nbr + response);
						log.info("<trncod>C000080001</trncod>--CSPJCSPJ返回账户余额接收的响应："
								+ c0080001Rs);
						// A null callback throws on length() and is handled by the catch below,
						// ending this run.
						if (c0080001Rs.length() < 7
								|| !"5600000".equals(c0080001Rs.substring(0, 7))) {
							log.info("<trncod>C000080001</trncod>--CSPJ返回非5600000");
							break;
						}
					} else {
						log.info("<trncod>C000060001</trncod>--CSPJ没有待推送数据");
						break;
					}
				}
			} catch (Exception e) {
				// Exceptions are logged by message only and kept from the Timer thread, so the
				// next scheduled run still occurs.
				log.info("推送账户明细数据失败....:" + e.getMessage());
			} finally {
				log.info("本次推送账户明细任务执行完毕....");
			}

		}
	}
}

/*
 * Runs as a timer task that polls a remote service with C000050001 for pending transaction
 * results, one per pass. It forwards each payload through the configured socket or HTTP client. It
 * then posts the receiver's reply back with C000080001. The loop runs until there is nothing to
 * send, a check fails or an exception is thrown.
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

public class PushResultTask extends TimerTask {
	private static Log log = LogFactory.getLog(PushResultTask.class);
	private ClientConfig taskSwitch;
	private boolean enabled = false;

	public PushResultTask(ClientConfig taskSwitch) {
		log.info("交易状态更新任务启动，构造 RetTransTask 实例.....");
		this.taskSwitch = taskSwitch;
		// Read once at construction, so switching the task off later does not stop an existing
		// instance.
		this.enabled = taskSwitch.isSwitchOn();
	}

	@Override
	public void run() {
		if (!this.enabled) {
			return;
		} else {
			String re_Push = null;
			String response = null;
			String Rettrnval = null;
			String Info = null;
			String flag = "1";
			try {
				// A pass continues to the next result only after the C000080001 acknowledgement
				// returns 5600000.
				while (true) {
					re_Push = "<trncod>C000050001</trncod>";
					response = HttpConnector.getInstance().post(re_Push);
					log.info("<trncod>C000050001</trncod>--获取待推送交易结果数据:"
							+ response);
					if (response == null || response.length() < 7) {
						log.info("<trncod>C000050001</trncod>--CSPJ未返回数据或者不足7位"
								+ response);
						break;
					} else if (!"5600000".equals(response.substring(0, 7))) {
						log.info("<trncod>C000050001</trncod>--CSPJ返回非5600000"
								+ response);
						break;
					} else if (response.length() < 28) {
						log.info("<trncod>C000050001</trncod>--CSPJ返回数据不足28位"
								+ response);
						break;
					}
					// Reply layout: status in characters 0–6, flag at 7, a 20-character info field
					// at 8–27, and the payload from 28.
					flag = response.substring(7, 8);
					Info = response.substring(8, 28);
					if ("1".equals(flag)) {
						// 获取连接配置文件
						ConfigLoader config = ConfigLoader
								.forFile("configureforpush.properties");
						// 根据配置文件判断推送方式采用socket还是http，未配置时默认是http
						String connectType = config.getString("connecttype",
								"http");
						if (response.length() == 28) {
							log.info("<trncod>C000050001</trncod>--CSPJ返回数据没有大于28位"
									+ response);
							break;
						}
						// connecttype is read again on every pass; any value other than "socket",
						// including the default "http", uses JsonPushClient.
						if (connectType.equals("socket")) {
							// 创建Socket客户端实例
							Rettrnval = PushClient.getInstance().send(
									response.substring(28));
						} else {
							Rettrnval = JsonPushClient.getInstance().post(
									response.substring(28));
						}
						log.info("雄安返回交易结果接收的响应：" + Rettrnval);
						// The acknowledgement repeats the flag and the 20-character info, then
						// adds the receiver's reply.
						String PushRet = "<trncod>C000080001</trncod>" + flag
								+ Info + Rettrnval;
						String retstatus = HttpConnector.getInstance().post(
								PushRet);
						log.info("<trncod>C000080001</trncod>--CSPJ返回推送交易结果的响应："
								+ retstatus);
						// A null acknowledgement throws here, and the catch below ends the run.
						if (retstatus.length() >= 7
								&& "5600000".equals(retstatus.substring(0, 7))) {
							continue;
						} else {
							log.info("<trncod>C000080001</trncod>--CSPJ返回非5600000");
							break;
						}
					}
					else if ("0".equals(flag)) {
						// A flag of 0 means nothing is pending.
						log.info("<trncod>C000050001</trncod>--CSPJ没有待推送数据");
						break;
					} else {
						log.info("<trncod>C000050001</trncod>--CSPJ返回未知标志"
								+ response);
						break;
					}
				}

			} catch (Exception e) {
				// Any exception, including one from the push clients, stops the loop and is only
				// logged.
				log.info("推送交易结果数据失败....:" + e.getMessage());
			} finally {
				log.info("本次推送交易结果任务执行完毕....");
			}
		}
	}
}

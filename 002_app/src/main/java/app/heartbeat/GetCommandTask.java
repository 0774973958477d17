/*
 * Runs as a timer task that asks a remote service over HttpConnector for pending batch numbers,
 * using a C000020001 request. For each batch, it repeatedly fetches instruction details with
 * C000030001 and forwards the payload through PushClient or JsonPushClient. It then reports the
 * receiver's reply back with C000040001. Each reply opens with a seven-character status code, and
 * only "5600000" counts as success. Any exception ends the current run; it is logged and the task
 * waits for its next scheduled run.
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
import app.report.StringUtil;

/**
 * 获取支付指令定时任务 请求到发送到CSPJ 在接收到CSPJ返回到指令信息后，传给雄安
 */
public class GetCommandTask extends TimerTask {
	private static Log log = LogFactory.getLog(GetCommandTask.class);
	private ClientConfig taskSwitch;
	private boolean enabled = false;

	public GetCommandTask(ClientConfig taskSwitch) {
		log.info("获取JSON请求任务启动，构造 GetTransTask 实例.....");
		this.taskSwitch = taskSwitch;
		// The switch is read once here, so later changes to it do not affect a task that already
		// exists.
		this.enabled = taskSwitch.isSwitchOn();
	}

	@Override
	public void run() {
		if (!this.enabled) {
			return;
		} else {
			String pay_get_button = null;
			String response = null;
			String[] response_batchno = null;
			int i;
			String PushbackInfo = null;
			try {
				// 获取支付指令，请求CSPJ

				pay_get_button = "<trncod>C000020001</trncod>";
				response = HttpConnector.getInstance().post(pay_get_button);
				log.info("<trncod>C000020001</trncod>--CSPJ返回结果：" + response);
				if (response == null || response.length() < 7) {
					throw new Exception(
							"<trncod>C000020001</trncod>--返回结果为空或者不足7位");
				}
				String flag = response.substring(0, 7);
				if (!"5600000".equals(flag)) {
					log.info("<trncod>C000020001</trncod>--非560000,CSPJ返回批次号失败："
							+ flag);
					return;
				}
				// After the status comes a count and the batch numbers, separated by "|". For
				// example, "56000002|B1|B2" splits to ["2","B1","B2"], so RespNum is 2 and the
				// loop handles B1, then B2.
				String response_temp = response.substring(7);
				response_batchno = response_temp.split("\\|");
				if (response_batchno != null) {

					// A count that is not a number, or one larger than the batches listed, throws
					// an exception, and the outer catch skips every batch that remains.
					int RespNum = Integer.parseInt(response_batchno[0]);

					ConfigLoader config = ConfigLoader
							.forFile("configureforpush.properties");
					String connectType = config.getString("connecttype",
							"http");

					for (i = 0; i < RespNum; i++) {
						String tempbatchno = response_batchno[i + 1];
						// CSPJ返回结果截取,请求指令详细信息，并传给雄安
						// 批次号以配置的前缀开头时跳过此批次
						String Ignorebatch = config
								.getString("ignoreXaBatchKeyStr");

						// When ignoreXaBatchKeyStr is empty, no batch is skipped; otherwise,
						// batches starting with that value are skipped.
						if (StringUtil.isEmptyValue((Object) Ignorebatch)
								|| !tempbatchno.startsWith(Ignorebatch)) {
							// Keeps fetching details for the same batch while the flag is 1 and
							// each report is accepted. A failed check breaks only this batch's
							// loop, while an exception from a post ends the whole run.
							while (true) {
								pay_get_button = "<trncod>C000030001</trncod>"
										+ tempbatchno;
								String pay_get_response = HttpConnector
										.getInstance().post(pay_get_button);
								log.info("<trncod>C000030001</trncod>--CSPJ返回结果："
										+ pay_get_response);
								if (pay_get_response == null
										|| pay_get_response.length() < 7) {
									log.info("<trncod>C000030001</trncod>--CSPJ返回结果为空或者不足7位");
									break;
								} else if (!"5600000".equals(pay_get_response
										.substring(0, 7))) {
									log.info("<trncod>C000030001</trncod>--非560000,获取支付指令详情失败："
											+ pay_get_response);
									break;
								} else if (pay_get_response.length() < 14) {
									log.info("<trncod>C000030001</trncod>--CSPJ返回结果不足14位:"
											+ pay_get_response);
									break;
								}
								// Detail reply layout: status in characters 0–6, flag at 7, a
								// six-character branch header at 8–13, and the payload from 14.
								flag = pay_get_response.substring(7, 8);
								String branchheader = pay_get_response
										.substring(8, 14);
								// 有待推送交易
								if ("1".equals(flag)) {
									// A flag of 1 with nothing after the header ends this batch
									// without forwarding anything.
									if (pay_get_response.length() == 14) {
										log.info("<trncod>C000030001</trncod>--CSPJ返回结果没有大于14位"
												+ pay_get_response);
										break;
									}
									// Only "socket" selects PushClient; any other value, including
									// the default "http", uses JsonPushClient.
									if (connectType.equals("socket")) {
										// 创建Socket客户端实例
										PushbackInfo = PushClient.getInstance()
												.send(
														pay_get_response
																.substring(14));
									} else {
										PushbackInfo = JsonPushClient
												.getInstance().post(
														pay_get_response
																.substring(14));
									}
									log.info("雄安返回交易指令结果：" + PushbackInfo);

									// The report joins the batch number, the branch header and the
									// receiver's reply. After a 5600000 reply, the loop asks for
									// the next item of the same batch.
									String re_finishPay_button = "<trncod>C000040001</trncod>"
											+ tempbatchno
											+ branchheader
											+ PushbackInfo;
									String re_finishPay_response = HttpConnector
											.getInstance().post(
													re_finishPay_button);
									log
											.info("<trncod>C000040001</trncod>--CSPJ返回结果："
													+ re_finishPay_response);
									if (re_finishPay_response == null
											|| re_finishPay_response.length() < 7) {
										log.info("<trncod>C000040001</trncod>--CSPJ返回结果为空或者不足7位");
										break;
									} else if (!"5600000"
											.equals(re_finishPay_response
													.substring(0, 7))) {
										log
												.info("<trncod>C000040001</trncod>--响应非5600000");
										break;
									}

								} else {
									// Any flag other than 1 means the batch has nothing left.
									log
											.info("<trncod>C000030001</trncod>--该批次已取完，批次号:"
													+ tempbatchno);
									break;
								}
							}
						}
					}

				} else {
					throw new Exception("<trncod>C000020001</trncod>--CSPJ返回结果格式不对："
							+ response_temp);
				}
			} catch (Exception e) {
				log.info("获取指令任务失败：" + e.getMessage());
				e.printStackTrace();
			} finally {
				log.info("本次获取指令任务执行完毕...");
			}
		}
	}
}

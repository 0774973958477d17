/*
 * Runs as a timer task that fetches one pending status update with X000020001. It passes the
 * update body to an API through HttpUtil.callApi and reports the outcome with X000030001. A
 * success report carries "0" with the API reply; after a failure, "1" is sent when an identifier
 * was already read.
 */
package app.heartbeat;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.http.HttpConnector;
import app.http.HttpUtil;

public class UpdateStatusTask extends TimerTask {
	private static Log log = LogFactory.getLog(UpdateStatusTask.class);
	private ClientConfig taskSwitch;
	private boolean enabled = false;

	public UpdateStatusTask(ClientConfig taskSwitch) {
		log.info("交易状态更新任务启动，构造 UpdateTransTask 实例.....");
		this.taskSwitch = taskSwitch;
		// Read once here, so later changes to the switch do not affect an existing task.
		this.enabled = taskSwitch.isSwitchOn();
	}

	@Override
	public void run() {
		if (!this.enabled) {
			return;
		} else {
			String firstMsg = null;
			String info = null;
			String retstatus = null;
			String flag = "1";
			try {
				String rePost = "<trncod>X000020001</trncod>";
				info = HttpConnector.getInstance().post(rePost);
				log.info("获取待更新交易数据:" + info);
				// A null reply makes trim throw; firstMsg is still null then, so the catch sends
				// no report.
				if (info.trim().equals("")) {
					log.info("无待推送交易数据");
				} else {
					// The first eight characters are an identifier echoed in the report; a reply
					// shorter than eight throws before firstMsg is set.
					firstMsg = info.substring(0, 8);
					info = info.substring(8, info.length());
					// The URL comes from "cust.url" and the second argument from the "update" key
					// in the default config; the rest of the reply is the body.
					String retinfo = HttpUtil.callApi(
							ConfigLoader.getDefault().getString("cust.url"),
							ConfigLoader.getDefault().getString("update"),
							info);
					log.info("雄安返回交易状态更新结果：" + retinfo);
					// Success report: X000030001 + identifier + "0" + the API reply.
					String reUpdate = "<trncod>X000030001</trncod>" + firstMsg
							+ "0" + retinfo;
					retstatus = HttpConnector.getInstance().post(reUpdate);
					log.info("CSPJ返回推送状态更新结果：" + retstatus);
				}
			} catch (Exception e) {
				// The failure report uses flag 1 and is posted only once the identifier has been
				// read. Only a ConfigException from this post is caught here.
				flag = "1";
				try {
					String rePush = "<trncod>X000030001</trncod>" + firstMsg + flag;
					if (firstMsg != null) {
						retstatus = HttpConnector.getInstance().post(rePush);
					}
				} catch (ConfigException e1) {
					log.error(e1);
				}
				log.info("获取待更新交易数据失败....:" + e.getMessage());
			} finally {
				log.info("状态更新结果：" + retstatus);
				log.info("更新状态任务执行完毕....");
			}
		}
	}
}

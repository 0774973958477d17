/*
 * Relays data between a customer HTTP API and a second service on each timer run. It fetches data
 * from the API, forwards it prefixed with a transaction-code tag, then sends that service's reply
 * to the API's query endpoint. Each step needs the previous step's result, so a failure in either
 * of the first two steps ends the run after logging.
 */
package app.heartbeat;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.http.HttpConnector;
import app.http.HttpUtil;

/**
 * 获取Json数据定时任务
 */
public class JsonFetchTask extends TimerTask {
    private static Log log = LogFactory.getLog(JsonFetchTask.class);
    private ClientConfig config;
    private boolean enabled = false;

    public JsonFetchTask(ClientConfig config) {
        log.info("获取JSON请求任务启动，构造 GetJsonTask 实例.....");
        this.config = config;
        // The switch is captured once at construction.
        this.enabled = config.isSwitchOn();
    }

    @Override
    public void run() {
        if (enabled) {
            // 获取JSON
            String rspMsg = null;
            try {
                // The base URL and endpoint come from the cust.url and fetch settings, which are
                // re-read on every run; the request body is empty.
                rspMsg = HttpUtil.callApi(ConfigLoader.getDefault().getString2("cust.url"), ConfigLoader.getDefault().getString2("fetch"),"");
                log.info("云川返回结果：" + rspMsg);
            } catch (Exception e) {
                log.error("获取JSON数据失败："+e.getMessage());
                return;
            }

            // 转发到CSPJ，与服务器进行交互
            String cspjReturnMsg = null;
            try {
                // The fixed trncod tag is prepended directly to the fetched text, with no
                // separator.
                String temp = "<trncod>X000010001</trncod>" + rspMsg;
                cspjReturnMsg = HttpConnector.getInstance().post(temp);
                log.info("CSPJ返回结果：" + cspjReturnMsg);
            } catch (Exception e) {
                log.error("发送CSPJ失败："+e.getMessage());
                return;
            }

            // 返回结果，回传至客户接口
            try {
                rspMsg = HttpUtil.callApi(ConfigLoader.getDefault().getString2("cust.url"), ConfigLoader.getDefault().getString2("query"), cspjReturnMsg);
                log.info("结果已发送云川，返回结果：" + rspMsg);
            } catch (Exception e) {
                log.error("CSPJ返回数据发送云川失败："+e.getMessage());
            }
        }
    }
}

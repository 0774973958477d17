/*
 * Lazily builds one shared XmlPushClient configured from the default settings. When sslsecurity is
 * true, SSL is set up through SslBootstrap before the instance is built. getInstance is
 * synchronized, so concurrent first calls create a single instance.
 */
package app.http;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ssl.SslBootstrap;
import lombok.SneakyThrows;

/**
 * 与银行(CSPJ)通讯的HTTP客户端：即 XmlPushClient，设置读取 configure.properties。
 */
public class HttpConnector extends XmlPushClient {
	private static HttpConnector instance = null;

	private static Log log = LogFactory.getLog(HttpConnector.class);

	/**
	 * Read once, when the class loads; a later change to sslsecurity has no effect.
	 */
	private static final boolean sslSecurity = 
		ConfigLoader.getDefault().getBoolean("sslsecurity", false);

	@SneakyThrows
	public static synchronized HttpConnector getInstance() {
		if (null != instance)
			return instance;
		if (sslSecurity){
			try{
				SslBootstrap.initialize();
			}catch(Exception e){
				log.error(e.toString(), e);
				// instance stays null, so the next call tries the SSL setup again.
				throw new ConfigException("1011", e);
			}
		}
		instance = new HttpConnector();
		configure(instance, ConfigLoader.getDefault());
		return instance;
	}

	private HttpConnector() {
	}

	/** 返回应答流、长度和 PostMethod（同 postForStream），由调用者释放连接。 */
	public Object[] postRaw(String content) {
		return postForStream(content);
	}
}

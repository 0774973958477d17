package app.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ssl.SslBootstrap;
import lombok.SneakyThrows;

/**
 * 与银行(CSPJ)通讯的HTTP客户端，读取 configure.properties。
 */
public class HttpConnector {
	private static HttpConnector instance = null;

	private static Log log = LogFactory.getLog(HttpConnector.class);

	private static final boolean sslSecurity = 
		ConfigLoader.getDefault().getBoolean("sslsecurity", false);
	
	private String url;

	private int connectTimeout;

	private int soTimeout;

	private int linger;

	private boolean tcpNoDelay;

	private String proxyHost;

	private int proxyPort;

	private String proxyUsername;

	private String proxyPassword;

	private String cookiePolicy;

	private String charset;

	private String contentType;

	private int maxHostConnections;

	private int maxTotalConnections;

	private DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(0, false);

	private HttpClient client;

	@SneakyThrows
	public static synchronized HttpConnector getInstance() {
		if (null != instance)
			return instance;
		if (sslSecurity){
			try{
				SslBootstrap.initialize();
			}catch(Exception e){
				log.error(e.toString(), e);
				throw new ConfigException("1011", e);
			}
		}
		instance = new HttpConnector();

		ConfigLoader config = ConfigLoader.getDefault();

		instance.setUrl(config.getString("url"));
		instance.setConnectTimeout(config.getInt("timeout", 180000));
		instance.setSoTimeout(config.getInt("soTimeout", -1));
		instance.setLinger(config.getInt("soLinger", -1));
		instance.setTcpNoDelay(config.getBoolean("tcpNoDelay", false));
		instance.setProxyHost(config.getString("proxyHost"));
		instance.setProxyPort(config.getInt("proxyPort", -1));
		instance.setProxyUsername(config.getString("proxyUsername"));
		instance.setProxyPassword(config.getString("proxyPassword"));
		instance.setCookiePolicy(config.getString("cookiePolicy"));

		instance.setCharset(config.getStringOrDefault("httpCharSet", "UTF-8"));
		instance.setContentType(config.getStringOrDefault("contentType", "text/xml"));

		instance.setMaxHostConnections(config.getInt("maxHostConn", 5));

		instance.setMaxTotalConnections(config.getInt("maxTotalConn", instance.getMaxHostConnections()));

		instance.configureClient();
		return instance;
	}

	private HttpConnector() {
	}

	private void configureClient() {
		UsernamePasswordCredentials creds = null;
		if (proxyUsername != null) {
			creds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
		}

		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		params.setStaleCheckingEnabled(true);

		if (connectTimeout != -1)
			params.setConnectionTimeout(connectTimeout);
		if (soTimeout != -1)
			params.setSoTimeout(soTimeout);
		if (linger != -1)
			params.setLinger(linger);
		params.setTcpNoDelay(tcpNoDelay);

		params.setMaxTotalConnections(maxTotalConnections);
		params.setDefaultMaxConnectionsPerHost(maxHostConnections);

		client = new HttpClient(connectionManager);

		HttpClientParams clientParams = client.getParams();
		HttpState state = client.getState();

		clientParams.setAuthenticationPreemptive(true);

		if (proxyHost != null && proxyPort > 0 && proxyPort <= 65535) {
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
			if (proxyUsername != null) {
				AuthScope scope = new AuthScope(proxyHost, proxyPort);
				state.setProxyCredentials(scope, creds);
			}
		}

		if (cookiePolicy == null)
			clientParams.setCookiePolicy(CookiePolicy.DEFAULT);
		else
			clientParams.setCookiePolicy(cookiePolicy);

	}

	@SneakyThrows
	public String post(String content) {
		PostMethod postMethod = new PostMethod(url);

		try {
			StringRequestEntity requestEntity = new StringRequestEntity(content, this.contentType, this.charset);
			postMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException ex) {
			throw new ConfigException("1102", ex);
		}

		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, this.retryHandler);

		if (this.proxyUsername != null)
			postMethod.setDoAuthentication(true);

		try {
			int returnCode = client.executeMethod(postMethod);

			if (returnCode != HttpStatus.SC_OK) {
				throw new ConfigException("1102", url + " error: " + returnCode + ":" + postMethod.getStatusText());
			}
			return postMethod.getResponseBodyAsString();
		} catch (HttpException ex) {
			throw new ConfigException("1102", ex);
		} catch (IOException ex) {
			throw new ConfigException("1102", ex);
		} finally {
			postMethod.releaseConnection();
		}
	}

	// Returns the response stream, its length and the method; the caller releases the connection.
	@SneakyThrows
	public Object[] postRaw(String content) {
		PostMethod postMethod = new PostMethod(url);

		try {
			StringRequestEntity requestEntity = new StringRequestEntity(content, this.contentType, this.charset);
			postMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException ex) {
			throw new ConfigException("1102", ex);
		}

		Object[] out = new Object[3];

		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, this.retryHandler);

		if (this.proxyUsername != null)
			postMethod.setDoAuthentication(true);

		try {
			int returnCode = client.executeMethod(postMethod);

			if (returnCode != HttpStatus.SC_OK) {
				throw new ConfigException("1102", url + " error: " + returnCode + ":" + postMethod.getStatusText());
			}
			out[0] = postMethod.getResponseBodyAsStream();
			out[1] = Long.toString(postMethod.getResponseContentLength());
			out[2] = postMethod;
			return out;
		} catch (HttpException ex) {
			throw new ConfigException("1102", ex);
		} catch (IOException ex) {
			throw new ConfigException("1102", ex);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	private void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	private void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	private void setLinger(int linger) {
		this.linger = linger;
	}

	private void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	private void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	private void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	private void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	private void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	private void setCookiePolicy(String cookiePolicy) {
		this.cookiePolicy = cookiePolicy;
	}

	private void setCharset(String charset) {
		this.charset = charset;
	}

	private void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private int getMaxHostConnections() {
		return maxHostConnections;
	}

	private void setMaxHostConnections(int maxHostConnections) {
		this.maxHostConnections = maxHostConnections;
	}

	private void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

}

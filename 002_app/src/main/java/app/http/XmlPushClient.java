/*
 * Sends string bodies, text/xml by default, by HTTP POST to one configured URL and accepts only a
 * 200 reply, returning the body as a string or as an open stream. getInstance lazily builds one
 * shared object: it can first run the push SSL setup, then configure copies settings from a
 * ConfigLoader into the fields and calls configureClient to build a pooled HttpClient. configure
 * and the constructor are package-visible, so code in this package can build another object from a
 * different ConfigLoader. A non-200 status, an I/O failure and an unknown charset all become
 * ConfigException with code 1102.
 */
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

public class XmlPushClient {
	/**
	 * Shared object. It is null until getInstance finishes, and setInstance can replace it.
	 */
	private static XmlPushClient instance = null;

	private static Log log = LogFactory.getLog(XmlPushClient.class);

	/**
	 * Read once at class load; when true, getInstance runs SslBootstrap.initializeForPush first.
	 */
	private static final boolean sslSecurity = 
		ConfigLoader.forFile("configureforpush.properties").getBoolean("sslsecurity", false);
	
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

	/**
	 * Zero retries, and a request that was already sent is not sent again, so a failed POST is
	 * reported at once.
	 */
	private DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(0, false);

	private HttpClient client;

	@SneakyThrows
	public static synchronized XmlPushClient getInstance() {
		if (null != instance)
			return instance;
		if (sslSecurity){
			try{
				SslBootstrap.initializeForPush();
			}catch(Exception e){
				// On SSL setup failure the error is logged and wrapped with code 1011, and
				// instance stays null, so a later call tries again.
				log.error(e.toString(), e);
				throw new ConfigException("1011", e);
			}
		}
		instance = new XmlPushClient();
		configure(instance, ConfigLoader.forFile("configureforpush.properties"));
		return instance;
	}

	/** Sets instance up from config (configureforpush.properties here, configure.properties for HttpConnector). */
	static void configure(XmlPushClient instance, ConfigLoader config) {
		instance.setUrl(config.getString("url"));
		// The second argument is the value used when the key is absent. For soTimeout and soLinger
		// that value is -1, which configureClient treats as leaving the library value in place.
		instance.setConnectTimeout(config.getInt("timeout", 180000));
		instance.setSoTimeout(config.getInt("soTimeout", -1));
		instance.setLinger(config.getInt("soLinger", -1));
		instance.setTcpNoDelay(config.getBoolean("tcpNoDelay", false));
		instance.setProxyHost(config.getString("proxyHost"));
		// The default -1 keeps the proxy off, because configureClient requires a port from 1 to
		// 65535.
		instance.setProxyPort(config.getInt("proxyPort", -1));
		instance.setProxyUsername(config.getString("proxyUsername"));
		instance.setProxyPassword(config.getString("proxyPassword"));
		instance.setCookiePolicy(config.getString("cookiePolicy"));

		instance.setCharset(config.getStringOrDefault("httpCharSet", "UTF-8"));
		instance.setContentType(config.getStringOrDefault("contentType", "text/xml"));

		instance.setMaxHostConnections(config.getInt("maxHostConn", 5));

		// The total pool size defaults to the per-host limit. For example, maxHostConn=5 with no
		// maxTotalConn gives 5 connections overall.
		instance.setMaxTotalConnections(config.getInt("maxTotalConn", instance.getMaxHostConnections()));

		// Runs last because it reads every field set above. Each call builds a new connection
		// manager and client.
		instance.configureClient();
	}

	/**
	 * Package-visible, so configure can be applied to objects other than the shared one.
	 */
	XmlPushClient() {
	}

	/**
	 * Builds the pooled HttpClient from the fields. Proxy credentials are created only when a user
	 * name is set, and they are attached only when a usable proxy host and port are also set.
	 */
	private void configureClient() {
		UsernamePasswordCredentials creds = null;
		if (proxyUsername != null) {
			creds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
		}

		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		// Each pooled connection is checked before reuse, so a socket the server closed while idle
		// is not handed to a new POST.
		params.setStaleCheckingEnabled(true);

		// A value of -1 skips the setter and keeps the manager's own value. With the config
		// defaults, only the 180000 ms connect timeout is applied.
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

		// Credentials go out with the first request rather than after a challenge.
		clientParams.setAuthenticationPreemptive(true);

		// For example, proxyPort=8080 with a host enables the proxy, while -1 or a null host
		// leaves requests direct.
		if (proxyHost != null && proxyPort > 0 && proxyPort <= 65535) {
			client.getHostConfiguration().setProxy(proxyHost, proxyPort);
			if (proxyUsername != null) {
				AuthScope scope = new AuthScope(proxyHost, proxyPort);
				state.setProxyCredentials(scope, creds);
			}
		}

		// With no configured policy the library default is used; any other string is passed on as
		// a policy name.
		if (cookiePolicy == null)
			clientParams.setCookiePolicy(CookiePolicy.DEFAULT);
		else
			clientParams.setCookiePolicy(cookiePolicy);

	}

	/**
	 * Posts content and returns the body as a string. The request is encoded with the configured
	 * charset, while getResponseBodyAsString decodes using the charset the response declares.
	 * Unlike JsonPushClient, no Connection header is set.
	 */
	@SneakyThrows
	public String post(String content) {
		PostMethod postMethod = new PostMethod(url);

		try {
			// An unknown charset name becomes ConfigException 1102 before any connection is
			// opened.
			StringRequestEntity requestEntity = new StringRequestEntity(content, this.contentType, this.charset);
			postMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException ex) {
			throw new ConfigException("1102", ex);
		}

		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, this.retryHandler);

		// Lets the method answer authentication challenges when proxy credentials exist.
		if (this.proxyUsername != null)
			postMethod.setDoAuthentication(true);

		try {
			int returnCode = client.executeMethod(postMethod);

			// Any status other than 200, including 201 or 204, is an error. For a 500, the message
			// is the URL followed by " error: 500:" and the reason phrase.
			if (returnCode != HttpStatus.SC_OK) {
				throw new ConfigException("1102", url + " error: " + returnCode + ":" + postMethod.getStatusText());
			}
			return postMethod.getResponseBodyAsString();
		} catch (HttpException ex) {
			throw new ConfigException("1102", ex);
		} catch (IOException ex) {
			throw new ConfigException("1102", ex);
		} finally {
			// Runs on success and on failure, so the pooled connection is returned before the
			// string or the exception leaves.
			postMethod.releaseConnection();
		}
	}

	// Returns the response stream, its length and the method; the caller releases the connection.
	@SneakyThrows
	public Object[] postForStream(String content) {
		PostMethod postMethod = new PostMethod(url);

		try {
			StringRequestEntity requestEntity = new StringRequestEntity(content, this.contentType, this.charset);
			postMethod.setRequestEntity(requestEntity);
		} catch (UnsupportedEncodingException ex) {
			throw new ConfigException("1102", ex);
		}

		// Slot order is fixed: body stream, then the content length as a decimal String ("-1" when
		// the reply gives no length), then the PostMethod.
		Object[] out = new Object[3];

		postMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, this.retryHandler);

		if (this.proxyUsername != null)
			postMethod.setDoAuthentication(true);

		// There is no finally here, because on success the stream still needs the connection.
		// Release happens only on the failure paths below.
		try {
			int returnCode = client.executeMethod(postMethod);

			if (returnCode != HttpStatus.SC_OK) {
				// Released before throwing, because the caller never gets the method to release
				// it.
				postMethod.releaseConnection();
				throw new ConfigException("1102", url + " error: " + returnCode + ":" + postMethod.getStatusText());
			}
			out[0] = postMethod.getResponseBodyAsStream();
			out[1] = Long.toString(postMethod.getResponseContentLength());
			out[2] = postMethod;
			return out;
		} catch (HttpException ex) {
			postMethod.releaseConnection();
			throw new ConfigException("1102", ex);
		} catch (IOException ex) {
			postMethod.releaseConnection();
			throw new ConfigException("1102", ex);
		}
	}

	/**
	 * Returns null until getInstance has run; it never builds the object itself.
	 */
	public static XmlPushClient currentInstance() {
		return instance;
	}

	/**
	 * The next getInstance returns the given object as it is, skipping SSL setup and
	 * configuration. Passing null makes the next getInstance build a fresh one.
	 */
	public static void setInstance(XmlPushClient instance) {
		XmlPushClient.instance = instance;
	}

	public static Log getLog() {
		return log;
	}

	public static void setLog(Log log) {
		XmlPushClient.log = log;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public int getLinger() {
		return linger;
	}

	public void setLinger(int linger) {
		this.linger = linger;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getCookiePolicy() {
		return cookiePolicy;
	}

	public void setCookiePolicy(String cookiePolicy) {
		this.cookiePolicy = cookiePolicy;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getMaxHostConnections() {
		return maxHostConnections;
	}

	public void setMaxHostConnections(int maxHostConnections) {
		this.maxHostConnections = maxHostConnections;
	}

	public int getMaxTotalConnections() {
		return maxTotalConnections;
	}

	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	public DefaultHttpMethodRetryHandler getRetryHandler() {
		return retryHandler;
	}

	/**
	 * The same handler object goes on every request, so replacing it affects all later posts.
	 */
	public void setRetryHandler(DefaultHttpMethodRetryHandler retryHandler) {
		this.retryHandler = retryHandler;
	}

	public HttpClient getClient() {
		return client;
	}

	/**
	 * Both post methods use this client directly; configureClient is not run again.
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}

	public static boolean isSslSecurity() {
		return sslSecurity;
	}

}

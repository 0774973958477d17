/*
 * Posts a UTF-8 string body over HTTP and returns the response body, using one shared pooled
 * client created lazily on the first call. Any failure, including a non-2xx status, is logged with
 * the body. It is then rethrown, undeclared, as a ConfigException with code "1014".
 */
package app.client;

import java.io.UnsupportedEncodingException;

import app.errors.ConfigException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpPoster {

	private static Log log = LogFactory.getLog(HttpPoster.class);

	private static HttpClient httpClient = null;

	private static HttpClient httpClient2 = null;

	private static DefaultHttpMethodRetryHandler retryhandler = new DefaultHttpMethodRetryHandler();

	private static String contentType = "application/xmlstream";

	public static String post(String message,
			int httpConnectionTimeout, int httpSoTimeout, String url) {
		synchronized (HttpPoster.class) {
		// The pool and its timeouts are set only on the first call; timeout arguments passed to
		// later calls are ignored.
		if (httpClient2 == null) {
			MultiThreadedHttpConnectionManager connmanager = new MultiThreadedHttpConnectionManager();
			httpClient2 = new HttpClient(connmanager);
			HttpConnectionManagerParams params = connmanager.getParams();
			params.setConnectionTimeout(httpConnectionTimeout);
			params.setSoTimeout(httpSoTimeout);
			params.setLinger(-1);
			params.setTcpNoDelay(true);
		}
		}
		
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new StringRequestEntity(message,
					contentType, "UTF-8"));
			int status = httpClient2.executeMethod(post);
			// Only statuses 200 to 299 count as success; anything else becomes an HttpException,
			// which the catch below wraps.
			if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
				throw new HttpException("unexpected http status " + status);
			}
			
			return post.getResponseBodyAsString();
		} catch (UnsupportedEncodingException ex) {
			log.error("http client for B2EC error, " + ex.getMessage()
					+ " body is=" + message);
			throw sneakyThrow(new ConfigException("1014", ex));
		} catch (Exception ex) {
			log.error("http client for B2EC error, " + ex.getMessage()
					+ " body is=" + message);
			throw sneakyThrow(new ConfigException("1014", ex));
		} finally {
			// Returns the connection to the shared pool on every path, including after the
			// response body is read.
			post.releaseConnection();
		}

	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original exception is thrown as is; the
		// RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}

/*
 * Posts a request to a URL and returns the answer in one of three ways: an XML string over plain
 * HTTP through HttpURLConnection, the same string over HTTPS through Commons HttpClient, or a
 * serialized Java object whose answer is read back through a class filter. sendMessage chooses
 * between send and secureSend by the URL's protocol, while sendByObj is called directly. Each path
 * checks its inputs, writes the body, then reads the answer, turning failures into a CSSException
 * with its own negative code. The methods are static and share only the logger and the filter,
 * though secureSend also sets the JVM-wide trust store property when given a path.
 */
package cn.com.talvevo.assp.css.client.communication;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description:该请求客户端基于HTTP的请求方式，支持基于http,https协议的报文传送</p>
 */
public class RequestClient {
	
	private static final Log LOGGER = LogFactory.getLog(RequestClient.class);

	/** The classes an answer of sendByObj may hold (ResponseSet and its fields); any other class is refused. */
	static final ObjectInputFilter ANSWER_CLASSES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;cn.com.talvevo.**;!*");

	/**
	 * 发送报文，支持http和https请求
	 * @param url
	 * @param xmlStr
	 * @param certpath      使用的信任库的路径
	 * @return
	 * @throws CSSException
	 */
	public static String sendMessage(URL url, String xmlStr, String certpath) throws CSSException {
		// FUNC_NAME is passed to each CSSException to mark which method raised it.
		String FUNC_NAME = ".sendMessage(URL url, String xmlStr, String certpath)";
		if (url == null) {
			String errorCode = "-10702201";
			String errorMessage = "参数不合法，url输入为空，请输入url";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		// Whitespace-only text counts as empty, so "   " fails here with -10702202 before any
		// connection is opened.
		if (xmlStr == null || xmlStr.trim().length() == 0) {
			String errorCode = "-10702202";
			String errorMessage = "参数不合法，发送报文输入为空！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		// The protocol is compared without regard to case, so "HTTPS" reaches secureSend; any
		// other scheme, such as ftp, ends in -10702203, and certpath is used only on the https
		// branch.
		String protocol = url.getProtocol();
		if (protocol.equalsIgnoreCase("http")) {
			return send(url, xmlStr);
		} else if (protocol.equalsIgnoreCase("https")) {
			return secureSend(url, xmlStr, certpath);
		} else {
			String errorCode = "-10702203";
			String errorMessage = "发送报文出现未知错误！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
	}
	
	/**
	 * 发送报文
	 * @param url
	 * @param xmlStr
	 * @return
	 * @throws CSSException
	 */
	public static String send(URL url, String xmlStr) throws CSSException {
		String FUNC_NAME = ".send(URL url, String xmlStr)";
		int contentLength = 0;
		HttpURLConnection httpURLConnection = null;
		OutputStream outputStream = null;
		String m_RtnString = "";
		byte[] content;
		int length = -1;
		InputStream in = null;

		// The XML check comes before the URL check, so when both are missing the error is
		// -10702001.
		if (xmlStr == null || xmlStr.trim().length() == 0) {
			String errorCode = "-10702001";
			String errorMessage = "参数不合法，xml报文输入为空！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		if (url == null) {
			String errorCode = "-10702002";
			String errorMessage = "参数不合法，url输入为空！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		
		try {
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// Config values are milliseconds as HttpURLConnection expects; null or blank falls
			// back to 10000, and a non-numeric value makes parseInt throw, which the catch below
			// reports as -10702003.
			String timeout = Config.getInstance().getTimeout();
			if (timeout != null && !"".equals(timeout)) {
				httpURLConnection.setReadTimeout(Integer.parseInt(timeout));
			} else {
				httpURLConnection.setReadTimeout(10000);
			}

			String connectTimeOut = Config.getInstance().getConnectTimeOut();
			if (connectTimeOut != null && !"".equals(connectTimeOut)) {
				httpURLConnection.setConnectTimeout(Integer.parseInt(connectTimeOut));
			} else {
				httpURLConnection.setConnectTimeout(10000);
			}

			// POST
			httpURLConnection.setDoOutput(true);
			// These settings must be made before getOutputStream connects, because the connection
			// refuses changes after that.
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			
			//设置编码为UTF-8编码
			httpURLConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

			// Content-Length counts UTF-8 bytes rather than chars: two Chinese characters are 6
			// bytes, so xmlStr.length() would give 2 and cut the body short.
			contentLength = xmlStr.getBytes("UTF-8").length;

			httpURLConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));

			// 打开http流，发送数据
			outputStream = httpURLConnection.getOutputStream();

			outputStream.write(xmlStr.getBytes("UTF-8"));

			outputStream.flush();

		} catch (Exception e) {
			// Any failure up to here, a timeout or a bad timeout setting included, closes what was
			// opened, ignores close errors and reports -10702003 with the cause text.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception ex) {
				;
			}
			try {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			} catch (Exception ex) {
				;
			}
			String m_ErrCode = "-10702003";
			String m_ErrMessage = "发送请求超时！";
			
			LOGGER.error("errorCode: " + m_ErrCode + ", errorMessage: " + m_ErrMessage, e);
			
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage, e.toString());
		}

		// 取http流,获取返回报文
		try {
			in = httpURLConnection.getInputStream();
		} catch (Exception e) {			
			// getInputStream throws both for network failures and for HTTP error statuses such as
			// 404 or 500, so an error answer is reported as -10702020 instead of being read.
			try {
				outputStream.close();
			} catch (Exception ex) {
				;
			}
			httpURLConnection.disconnect();
			String m_ErrCode = "-10702020";
			String m_ErrMessage = "获取返回报文超时！";
			LOGGER.error("errorCode: " + m_ErrCode + ", errorMessage: " + m_ErrMessage, e);
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		}
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			content = new byte[1024];
			// Reads chunks of up to 1024 bytes until read returns -1; a 2500-byte answer might
			// arrive as 1024, 1024 and 452 bytes, all appended to bout.
			while ((length = in.read(content)) > 0) {
				bout.write(content, 0, length);
			}
			content = bout.toByteArray();
			// Decoding the whole buffer at once keeps a multibyte UTF-8 character intact even when
			// a chunk boundary split it.
			m_RtnString = new String(content, "UTF-8");			
			return m_RtnString;
		} catch (Exception e) {
			
			String m_ErrCode = "-10702004";
			String m_ErrMessage = "获取返回报文失败！";
			
			LOGGER.error("errorCode: " + m_ErrCode + ", errorMessage: " + m_ErrMessage, e);
			
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		} finally {
			// This finally runs after the return value is built; a close failure here throws a
			// CSSException that replaces that return value.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioe) {
				throw new CSSException(ioe.toString());
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {				
				throw new CSSException(ioe.toString(), ioe);
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	/**
	 * 发送 java对象
	 * @param url
	 * @param object
	 * @return
	 * @throws CSSException
	 */
	public static Object sendByObj(URL url, Object object) throws CSSException {
		String FUNC_NAME = ".sendByObj(URL url, Object object)";
		HttpURLConnection httpURLConnection = null;
		OutputStream outputStream = null;

		// Here the object is checked before the URL, the reverse of the order in send.
		if (object == null) {
			String m_ErrCode = "-10702005";
			String m_ErrMessage = "参数不合法，object报文输入为空！";
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		}
		if (url == null) {
			String m_ErrCode = "-10702006";
			String m_ErrMessage = "参数不合法，url输入为空！";
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		}
		ObjectOutputStream out = null;
		try {
			// No timeouts are set on this path, so the connection uses HttpURLConnection's
			// defaults.
			httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			
			//设置编码为UTF-8编码
			httpURLConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			
			// 打开http流，发送数据
			outputStream = httpURLConnection.getOutputStream();

			// The body is Java serialization despite the text/xml header; the object and
			// everything it references must be Serializable, or writeObject throws and the catch
			// reports -10702007.
			out = new ObjectOutputStream(outputStream);
			out.writeObject(object);
			out.flush();
		} catch (Exception e) {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				;
			}
			try {
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			} catch (Exception ex) {
				;
			}
			String m_ErrCode = "-10702007";
			String m_ErrMessage = "发送请求失败！";
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		} finally {
			// Closing out also closes outputStream beneath it; the request body is complete at
			// this point, before the answer is requested.
			try {
				if (out != null) {
					out.close();
				}
				out = null;
			} catch (IOException ioe) {
				;
			}
		}

		// 取http流,获取返回报文
		InputStream in = null;
		ObjectInputStream ois = null;
		
		try {
			in = httpURLConnection.getInputStream();
			// The ObjectInputStream constructor reads the stream header, so it waits until the
			// server starts answering.
			ois = new ObjectInputStream(in);
			// The filter must be set before the first readObject, since setting it after reading
			// has begun throws IllegalStateException.
			ois.setObjectInputFilter(ANSWER_CLASSES);
			// The result is returned as a plain Object for the caller to cast; a class refused by
			// the filter surfaces as InvalidClassException and is reported as -10702008.
			Object rtnObj = ois.readObject();
			return rtnObj;
		} catch (Exception e) {
			String m_ErrCode = "-10702008";
			String m_ErrMessage = "获取返回报文失败！";
			LOGGER.error("errorCode: " + m_ErrCode + ", errorMessage: " + m_ErrMessage, e);
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				ois = null;
			} catch (IOException ioe) {
				;
			}

			try {
				if (outputStream != null) {
					outputStream.close();
				}
				outputStream = null;
			} catch (IOException ioe) {
				throw new CSSException(ioe.toString());
			}
			
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new CSSException(e.toString());
			}
			
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			httpURLConnection = null;
		}
	}
	
	/**
	 * https安全报文发送
	 * @param url
	 * @param xmlStr
	 * @param certPathStr   客户端信任库的路径
	 * @return
	 * @throws CSSException
	 */
	public static String secureSend(URL url, String xmlStr, String certPathStr) throws CSSException {
		String FUNC_NAME = ".secureSend(URL url, String xmlStr, String certPathStr)";
		if (xmlStr == null || xmlStr.trim().length() == 0) {
			String errorCode = "-10702009";
			String errorMessage = "参数输入不合法，xml报文输入为空！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		if (url == null) {
			String errorCode = "-10702010";
			String errorMessage = "参数不合法，url输入为空！";
			throw new CSSException(errorCode, FUNC_NAME, errorMessage);
		}
		// The https Protocol is bound to the URL's port, or to 443 when the URL names none and
		// getPort returns -1.
		SecureProtocolSocketFactory sslSocketFactory = new SSLProtocolSocketFactory();
		Protocol httpsProtocol = new Protocol("https", sslSocketFactory, url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
		
		// The trust store is a JVM-wide system property, so it applies beyond this call; a null or
		// blank path leaves the current setting as it is.
		if (certPathStr != null && certPathStr.trim().length() > 0) {
			System.setProperty("javax.net.ssl.trustStore", certPathStr);
		}

		PostMethod httppost = null;
		HttpClient httpclient = new HttpClient();
		try {
			httpclient.getHostConfiguration().setHost(url.getHost(), url.getPort(), httpsProtocol);
			String uristr = url.getPath();
			if (url.getQuery() != null && url.getQuery().length() > 0)
				uristr = uristr + "?" + url.getQuery();
			httppost = new PostMethod(uristr);

			// The length again counts UTF-8 bytes, matching the stream set as the body two lines
			// below.
			httppost.setRequestContentLength(xmlStr.getBytes("UTF-8").length);
			
	        //设置编码为UTF-8编码
			httppost.addRequestHeader("Content-Type", "text/html; charset=UTF-8");
			
			httppost.setRequestBody(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));			

			try {
				httpclient.executeMethod(httppost);
				
			} catch (IOException ioe) {				
				String m_ErrCode = "-10702011";
				String m_ErrMessage = "发送请求失败！";				
				throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
			}
			// The body is read before the status check; any status of 400 or more raises
			// -10702011, the same code as a transport failure in executeMethod.
			byte[] responseBytes = httppost.getResponseBody();			
			if (httppost.getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
				String m_ErrCode = "-10702011";
				String m_ErrMessage = "发送请求失败！";
				throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
			}
			// The answer is always decoded as UTF-8, whatever charset the server declares.
			return new String(responseBytes, "UTF-8");
			
		} catch (IOException ioe) {
			// IOException from encoding or from reading the response body ends here as -10702012.
			String m_ErrCode = "-10702012";
			String m_ErrMessage = "获取返回报文失败！";
			throw new CSSException(m_ErrCode, FUNC_NAME, m_ErrMessage);
		} finally {
			// releaseConnection hands the connection back to HttpClient; being in finally, it runs
			// on the success path and on every error path.
			if (httppost != null) {
				httppost.releaseConnection();
				httppost = null;
			}
		}
	}
	
	/**
	 * Sends a sample book document through sendMessage with an empty trust store path, which
	 * leaves the trust store property unchanged, and prints the answer.
	 */
	public static void main(String[] args) throws Exception {
		URL url = new URL("https://203.0.113.60:8443/csshandler");
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><book hot=\"true\"><name></name>"
				+ "<author>50.0</author><publishDate>2002-6-6</publishDate><price>35.0</price></book>";
		System.out.println(RequestClient.sendMessage(url, xmlStr,""));
	}	
}

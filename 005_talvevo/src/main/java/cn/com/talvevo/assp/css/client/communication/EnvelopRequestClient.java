/*
 * Posts a request to a server and returns its reply, choosing transport by URL scheme. sendMessage
 * checks its arguments and routes http URLs to send and https URLs to secureSend. send writes
 * UTF-8 XML through HttpURLConnection and reads the whole reply as UTF-8 text. secureSend posts
 * through Commons HttpClient with an SSL socket factory. sendByObj instead writes one
 * Java-serialized object and reads one back under RequestClient's filter. I/O failures are
 * reported as CSSException carrying a numeric error code.
 */
package cn.com.talvevo.assp.css.client.communication;

import cn.com.talvevo.assp.css.client.CSSException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 此类发送报文到CSS服务器，支持http和https两种协议
 */
public class EnvelopRequestClient {

    private static final Log LOGGER = LogFactory.getLog(EnvelopRequestClient.class);

	/**
	 * 实现与服务器的HTTP通讯，发送xml报文，返回xml报文。类的调用入口
	 * @param url
	 * String 服务器地址
	 * @param xmlStr
	 * String 发送的报文
	 * 
	 * @throws CSSException
	 */
	static public String sendMessage(java.net.URL url, String xmlStr, String certpath) throws CSSException {
		// The URL is checked before the message, so a null URL fails with -10705103 even when the
		// message is also empty.
		if(url == null) {
			throw new CSSException("-10705103", "EnvelopRequestClient.sendMessage()", "参数不合法，url输入为空，请输入url");
		}
		if(xmlStr == null || xmlStr.trim().length() == 0) {
			throw new CSSException("-10705104", "EnvelopRequestClient.sendMessage()", "参数不合法，发送报文输入为空！");
		}
		
		String protocol = url.getProtocol();
		
		// The scheme is matched case-insensitively. Any other scheme, such as ftp, fails with
		// -10705105 before a connection is opened.
		if(protocol.equalsIgnoreCase("http")) {
			return send(url, xmlStr);
		}
		else if(protocol.equalsIgnoreCase("https")) {
			return secureSend(url, xmlStr, certpath);
		}
		else {
			throw new CSSException("-10705105", "EnvelopRequestClient.sendMessage()","发送报文出现未知错误！");
		}
	}
	
	
	/**
	 * 实现与服务器的HTTP通讯，发送XML报文并返回响应报文
	 * @param url
	 * URL 服务器地址
	 * @param xmlStr
	 * String 发送XML报文信息，按UTF-8编码
	 * @throws CSSException
	 */
	static public String send(java.net.URL url, String xmlStr) throws CSSException {		
		// Here the message is checked before the URL, so with both invalid the code is -10705104
		// rather than sendMessage's -10705103.
		if(xmlStr == null || xmlStr.trim().length() == 0) {
			throw new CSSException("-10705104", "EnvelopRequestClient.send()", "参数不合法，发送报文输入为空！");
		}
			
		if(url == null) {
			throw new CSSException("-10705103", "EnvelopRequestClient.send()", "参数不合法，url输入为空，请输入url");
		}
			
		HttpURLConnection httpurlconnection = null;
		OutputStream outputstream = null;
		BufferedReader bufferedreader = null;
		StringBuffer stringbuffer = null;
		int i;
		String m_RtnString = "";
		String code = "UTF-8";
		try {
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setRequestProperty("Content-Type","text/xml;charset=" + code);

			// The length counts UTF-8 bytes, not characters, to match what is written; a
			// multi-byte character adds more than one to it.
			int contentLength = xmlStr.getBytes(code).length;
			httpurlconnection.setRequestProperty("Content-Length",Integer.toString(contentLength));

			outputstream = httpurlconnection.getOutputStream();
			outputstream.write(xmlStr.getBytes(code));
			outputstream.flush();

		} catch (Exception ex) {
			// The finally block further down is not reached on this path, so the stream and
			// connection are closed quietly here before -10705106 wraps the cause text.
			try {
				if (outputstream != null) {
					outputstream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
			} catch (Exception e) {
			}
			LOGGER.error("errorcode: 10705106, errorMessage: " + ex.getMessage(), ex);
			throw new CSSException("-10705106", "EnvelopRequestClient.send()", "发送请求失败！", ex.toString());
		}

		try {
			// Reading the input stream completes the exchange. Characters are collected in
			// 1024-char chunks until end of stream, so an empty body gives an empty string.
			bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream(),code));
			stringbuffer = new StringBuffer();

			char output[] = new char[1024];
			while ((i = bufferedreader.read(output, 0, output.length)) != -1) {
				stringbuffer.append(output, 0, i);
			}

			m_RtnString = stringbuffer.toString();
		} catch (Exception ex) {
			LOGGER.error("errorcode: -10705107, errorMessage: " + ex.getMessage(), ex);
			throw new CSSException("-10705107", "EnvelopRequestClient.send()", "获取返回报文失败！");
		} finally {
			if (outputstream != null) {
				try {
					outputstream.close();
				} catch(IOException ioe) {
					LOGGER.error(ioe.getMessage(), ioe);
					throw new CSSException(ioe.toString());
				}
			}
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}
		return m_RtnString;
	}
	
	/**
	 * Writes the object in Java serialization form, under a text/xml content type header, and
	 * expects exactly one serialized object as the reply.
	 */
	static public Object sendByObj(java.net.URL url, Object object) throws CSSException {		
		if(object == null) {
			throw new CSSException("-10702001", "EnvelopRequestClient.sendByCompose()", "参数不合法，报文输入为空！"); 
		}
			
		if(url == null) {
			throw new CSSException("-10702002", "EnvelopRequestClient.send()", "参数不合法，url输入为空！");
		}
			
		HttpURLConnection httpurlconnection = null;
		OutputStream outputstream = null;
		ObjectOutputStream out = null;
		BufferedReader bufferedreader = null;
		StringBuffer stringbuffer = null;
		
		String m_RtnString = "";
		String code = "UTF-8";
		try {
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setRequestProperty("Content-Type","text/xml;charset=" + code);

			outputstream = httpurlconnection.getOutputStream();
			out = new ObjectOutputStream(outputstream);
	        out.writeObject(object);
			out.flush();
		} catch (Exception ex) {
			try {
				if (outputstream != null) {
					outputstream.close();
				}
			} catch (IOException e) {
			}
			try {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
			} catch (Exception e) {
			}
			LOGGER.error("errorcode: -10702003, errorMessage: " + ex.getMessage(), ex);
			throw new CSSException("-10702003", "EnvelopRequestClient.sendByObj()", "发送请求失败！", ex.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				out = null;
			} catch(IOException e) {
			}
		}
			
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(httpurlconnection.getInputStream());
			// The filter must be installed before readObject, since it decides which classes the
			// reply may deserialize.
			ois.setObjectInputFilter(RequestClient.ANSWER_CLASSES);
			return ois.readObject();
		} catch (Exception ex) {
			LOGGER.error("errorcode: -10702004, errorMessage: " + ex.getMessage(), ex);
			throw new CSSException("-10702004", "EnvelopRequestClient.send()", "获取返回报文失败！");
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch(IOException e) {
				}
				ois = null;
			}
			if (outputstream != null) {
				try {
					outputstream.close();
				} catch(IOException ioe) {
					LOGGER.error(ioe.getMessage(), ioe);
					throw new CSSException(ioe.toString());
				}
				outputstream = null;
			}
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
				httpurlconnection = null;
			}
		}
	}
	
	/**
	 * 实现与服务器的HTTPS通讯
	 * @param url
	 * URL 服务器地址
	 * @param xmlStr
	 * String 发送XML报文信息，按UTF-8编码
	 * @param certPathStr
	 * String 存放客户端信任证书location
	 * @throws CSSException
	 */
	static public String secureSend(java.net.URL url, String xmlStr, String certPathStr) throws CSSException {	
		if(xmlStr == null || xmlStr.trim().length() == 0) 
			throw new CSSException("-10702001", "EnvelopRequestClient.secureSend()","参数输入不合法，xml报文输入为空！");
		if(url == null) 
			throw new CSSException("-10702002", "EnvelopRequestClient.secureSend()","参数不合法，url没有初始化");
		
		SecureProtocolSocketFactory sslsocketfactory = new SSLProtocolSocketFactory();
        // When the URL gives no port, the scheme default is used, which is 443 for https.
        Protocol myhttps = new Protocol("https", sslsocketfactory, url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        //设置信任证书
        if (certPathStr != null && certPathStr.trim().length() > 0) {
		    // This sets a process-wide system property rather than one tied to this client. A null
		    // or blank path leaves any existing setting in place.
		    System.setProperty("javax.net.ssl.trustStore", certPathStr);
		}
        
        HttpClient httpclient = new HttpClient();
		String uristr;
		
		try {
			httpclient.getHostConfiguration().setHost(url.getHost(), url.getPort(), myhttps);
	        // Only the path and query go to PostMethod, because host, port and protocol come from
	        // the host configuration; for example, path /csshandler with query a=1 gives
	        // /csshandler?a=1.
	        uristr = url.getPath();
	        if(url.getQuery() != null && url.getQuery().length() > 0) {
	        	uristr = uristr + "?" + url.getQuery();
	        }
			PostMethod httppost = new PostMethod(uristr);
			httppost.setRequestContentLength(xmlStr.getBytes("UTF-8").length);
			httppost.addRequestHeader("Content-Type","text/html; charset=UTF-8");
			httppost.setRequestBody(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
	
			try {
				httpclient.executeMethod(httppost);
				int status = httppost.getStatusCode();
				// Any status outside 200 to 299, for example 404 or 500, fails with -10702003, and
				// the status is added to the exception.
				if (status < 200 || status >= 300) {
					throw new CSSException("-10702003", "EnvelopRequestClient.securesend()", "发送请求失败！", "HTTP " + status);
				}
			}
			catch(IOException executeEx) {
				LOGGER.error(executeEx.getMessage(), executeEx);
				throw new CSSException("-10702003", "EnvelopRequestClient.securesend()", "发送请求失败！");
			}

			// The whole body is read as bytes and decoded as UTF-8. An IOException from reading,
			// or from the earlier UTF-8 conversions, is reported as -10702004.
			byte[] certsAsbyte = httppost.getResponseBody();
			String certstr = new String(certsAsbyte, "UTF-8");
			return certstr;
		}
		catch(IOException ie) {
			LOGGER.error(ie.getMessage(), ie);
			throw new CSSException("-10702004", "EnvelopRequestClient.secureSend()", "获取返回报文失败！", ie.toString());
		}
	}

	/**
	 * Manual check that posts a small sample XML through sendMessage. It passes an empty
	 * trust-store path, so the trustStore property is left unchanged.
	 */
	public static void main(String[] args)  throws Exception {
		URL url = new URL("https://203.0.113.10:8443/csshandler");
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			                +"<book hot=\"true\">"
						    +"<name></name>"
						    +"<author>50.0</author>"
						    +"<publishDate>2002-6-6</publishDate>"
						    +"<price>35.0</price>"
					        + "</book>";
		
		System.out.println(EnvelopRequestClient.sendMessage(url, xmlStr, ""));
	}
}

/*
 * Asks the server for its version by sending a fixed digest request that carries no caller data.
 * The DSSClient given to the constructor is passed to each new response parser, tying the parsed
 * reply to that client.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.DSSClient;
import cn.com.talvevo.assp.client.parser.ServerVersionXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
* <code>ServerVersionRequestSet</code>取服务器版本信息请求接口
 */
public class ServerVersionRequestSet extends AbstractRequestSet {
	private static final Log LOGGER = LogFactory.getLog(ServerVersionRequestSet.class);
	
	private DSSClient client;
	
	public ServerVersionRequestSet(DSSClient client) {
		super();
		this.client = client;
	}
	
	public XMLResponseParser getResponseParser() {
		return new ServerVersionXMLResponseParser(client);
	}
	
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			
			// The envelope here declares Version 2.0, while the other request types declare 1.0.
			writer.write("<DSignContext Version =\"2.0\">");

			// 以固定内容的摘要请求获取服务器响应
			writer.write("<Request svcid=\"doDigest\">");
			
			writer.write("<ParaInfo>");

			writer.write("<PlainText>");
			// The plaintext and digest algorithm are constants, so every call writes an identical
			// request body.
			writer.write("cGxhaW5UZXh0VGVzdA==");
			writer.write("</PlainText>");
			
			writer.write("<DigestALG>");
			writer.write("MD5");
			writer.write("</DigestALG>");

			writer.write("</ParaInfo>");

			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// I/O failures, while writing or when closing the writer, are logged and rethrown as
			// CSSException code -10704205 with the cause attached.
			LOGGER.error("errorCode: -10704205, errorMessage: 解信封：构造请求报文并向服务器发送请求时产生异常！", e);
			throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorCode: -10704205, errorMessage: 解信封：构造请求报文并向服务器发送请求时产生异常！", e);
					throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！", e);
				}
			}
		}
		
	}

	public DSSClient getClient() {
		return client;
	}
}

/*
 * Builds a doDigest request in DSignContext version 2.0, where ParaInfo holds the Base64-encoded
 * plain text and the digest algorithm name. A new DigestXMLResponseParser parses the reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.DigestXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DigestRequestSet extends AbstractRequestSet {

	
	private static final Log LOGGER = LogFactory.getLog(DigestRequestSet.class);
	private String digestAlg;
	
	private InputStream srcIn;


	public DigestRequestSet(InputStream srcIn) {
		this.srcIn = srcIn;

	}

	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			writer = this.getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.write("<DSignContext Version =\"2.0\">");
			writer.write("<Request svcid=\"doDigest\">");
			writer.write("<ParaInfo>");
			writer.write("<PlainText>");
			// Flush so the PlainText start tag reaches out before the payload is copied into it.
			writer.flush();
			// The payload is encoded to Base64 with no line breaks.
			this.writeInputStream(srcIn, out, true);
			writer.write("</PlainText>");
			//这里具体算法
			writer.write("<DigestALG>");
			// digestAlg must be set first: Writer.write with a null String throws
			// NullPointerException, which this catch does not handle.
			writer.write(digestAlg);
			writer.write("</DigestALG>");
			
			writer.write("</ParaInfo>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			LOGGER.error("errorcode:"+"-10704205"+", errorMessage: 解信封：构造请求报文并向服务器发送请求时产生异常！", e);
			// Any IOException while writing is logged and rethrown with code -10704205.
			throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！",e);
		}finally{
			if(writer!=null){
				try {
					// Closing the writer also closes the output stream passed in.
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorcode:"+"-10704205"+", errorMessage: 解信封：构造请求报文并向服务器发送请求时产生异常！", e);
					throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！",e);
				}
			}
		}
	}

	public XMLResponseParser getResponseParser() {
		return new DigestXMLResponseParser();
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public InputStream getSrcIn() {
		return srcIn;
	}

	public void setSrcIn(InputStream srcIn) {
		this.srcIn = srcIn;
	}

}

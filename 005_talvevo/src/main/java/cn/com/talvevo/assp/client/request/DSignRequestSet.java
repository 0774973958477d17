/*
 * Builds a doDSign request inside DSignContext version 1.0: ApplyID, PlainData with a type
 * attribute around the Base64-encoded payload, DSignMode and, when set, DSDigestALG. The payload
 * is the stream given to the constructor or, after setFile, the file wrapped by
 * XMLEncapFileInputStream. A new DSignXMLResponseParser parses the reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.DSignXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSignRequestSet extends AbstractRequestSet {
	
	private static final Log LOGGER = LogFactory.getLog(DSignRequestSet.class);
	
	private String appId;
	
	private int dsignMode;
	
	private String digestAlg;
	
	private int plainDateType;
	
	private File file;
	
	private InputStream srcIn;

	public DSignRequestSet(InputStream srcIn) {
		this.srcIn = srcIn;
	}
	
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		// A missing payload fails with code -10701108 before anything is written.
		if (srcIn == null) {
			throw new CSSException("-10701108","签名时原文不能为空！");
		}
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
			writer.write("<DSignContext Version =\"1.0\">");
			writer.write("<Request svcid=\"doDSign\">");
			writer.write("<ApplyID>");
			writer.write(appId);
			writer.write("</ApplyID>");
			writer.write("<PlainData type=\"");
			writer.write(Integer.toString(plainDateType));
			writer.write("\">");
			// Flushing pushes the markup buffered in the writer into out before the payload is
			// copied there; without it the opening tags would land after the data.
			writer.flush();
			// With a file, the whole envelope is encoded again here, including its already
			// Base64-encoded name and content.
			writeInputStream(srcIn, out, true);
			writer.write("</PlainData>");
			writer.write("<DSignMode>");
			writer.write(String.valueOf(dsignMode));
			writer.write("</DSignMode>");
			if(this.digestAlg!=null){
				writer.write("<DSDigestALG>");
				writer.write(digestAlg);
				writer.write("</DSDigestALG>");
			}
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			LOGGER.error("errorCode: -10701105, errorMessage: 签名时向服务器发送请求报文时产生异常！", e);
			throw new CSSException("-10701105", "签名时向服务器发送请求报文时产生异常！", e);
		}finally{
			// Closing the writer also closes out, so the stream cannot be written to after this
			// method returns.
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorCode: -10701105, errorMessage: 签名时向服务器发送请求报文时产生异常！", e);
					throw new CSSException("-10701105", "签名时向服务器发送请求报文时产生异常！", e);
				}
			}
		}
	}
	

	public XMLResponseParser getResponseParser() {
		//返回签名报文解析器
		XMLResponseParser parser = new DSignXMLResponseParser();
		return parser;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getDsignMode() {
		return dsignMode;
	}

	public void setDsignMode(int dsignMode) {
		this.dsignMode = dsignMode;
	}
	
	/**
	 * 输入流签名时使用的摘要算法
	 * @return
	 */
	public String getDigestAlg() {
		return digestAlg;
	}
	
	/**
	 * 输入流签名时用于设置摘要算法
	 * @param digestAlg
	 */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public int getPlainDateType() {
		return plainDateType;
	}

	public void setPlainDateType(int plainDateType) {
		this.plainDateType = plainDateType;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Opens the file at once, so a missing file fails here, and replaces any stream passed to the
	 * constructor.
	 */
	public void setFile(File file) throws IOException {
		this.srcIn = new XMLEncapFileInputStream(file);
		this.file = file;
	}
	
	
}

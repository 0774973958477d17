/*
 * Builds the XML request for a verifyDSign call and supplies VSignXMLResponseParser for the reply.
 * writeIn2OutAsXml first requires signDataIn. It then writes the optional original data, the
 * signature data with its verifyMode, and a RequestRtnContent listing the fields the caller asked
 * to have returned through VSignResponseItems. Both streams are copied to out directly between
 * writer flushes, so every flush before a stream keeps the tags and bytes in order. setSourceFile
 * is another way to supply the original data, replacing srcIn.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.VSignXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.client.response.VSignResponseItems;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 验证签名服务请求数据
 * 
 */
public class VSignRequestSet extends AbstractRequestSet {

	private static final Log LOGGER = LogFactory
			.getLog(VSignRequestSet.class);

	// 待验证签名的原文数据信息流，若为空，则不发送原文
	private InputStream srcIn;

	// 待验证签名数据信息流
	private InputStream signDataIn;

	/**
	 * 验证签名类型
	 */
	private int verifyMode;

	/**
	 * 源文件
	 */
	private File sourceFile;

	/**
	 * 服务返回项
	 */
	private VSignResponseItems responseItems;

	/**
	 * 构造函数
	 * 
	 * @param srcIn
	 * @param signDataIn
	 */
	public VSignRequestSet(InputStream srcIn, InputStream signDataIn) {
		// Only the two streams are set here; verifyMode stays 0 and responseItems stays null until
		// their setters are called.
		super();
		this.srcIn = srcIn;
		this.signDataIn = signDataIn;
	}

	/**
	 * 将设置好的数据流写入并输出
	 * 
	 * @param out
	 *            输出流
	 * @throws CSSException
	 */
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		// Signature data is the one required input; the check runs before any bytes are written,
		// so a failure leaves out untouched.
		if (this.signDataIn == null) {
			throw new CSSException("-10701106", "验证签名，签名数据不能为空！");
		}

		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			// Unlike the TSA requests, the XML declaration here ends with a carriage return.
			writer
					.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
			writer.write("<DSignContext Version =\"1.0\">");
			// verifyDSign标签
			writer.write("<Request svcid=\"verifyDSign\">");
			// PlainData标签
			if (this.srcIn != null) {
				writer.write("<PlainData>");
				writer.flush();
				this.writeInputStream(this.srcIn, out, true);
				writer.write("</PlainData>");
			}
			// DSignData标签
			writer.write("<DSignData verifyMode=\"");
			// verifyMode goes out as its decimal text, for example 0 when the setter was never
			// called.
			writer.write(String.valueOf(this.verifyMode));
			writer.write("\">");
			writer.flush();
			this.writeInputStream(this.signDataIn, out, false);
			writer.write("</DSignData>");
			writer.write("<RequestRtnContent>");
			// When responseItems is null, RequestRtnContent is still written, but empty.
			if (this.responseItems != null) {
				String tmpStr = null;
				String[] returnItems = null;
				// DSBaseInfo 标签
				returnItems = this.responseItems.getDsBaseRtnItems();
				// A group is skipped when its array is null or empty; an array whose entries are
				// all blank still yields the empty wrapper, e.g. <DSBaseInfo></DSBaseInfo>.
				if (returnItems != null && returnItems.length > 0) {
					writer.write("<DSBaseInfo>");
					for (int i = 0; i < returnItems.length; i++) {
						tmpStr = returnItems[i];
						// Base items drop null and "" entries and are lowercased without trimming,
						// so " SignedTime" becomes " signedtime".
						if (tmpStr != null && !tmpStr.equals("")) {
							writer.write("<Item name=\"");
							writer.write(tmpStr.toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSBaseInfo>");
				}
				// DSCertBaseInfo 标签
				returnItems = this.responseItems.getCertBaseItems();
				if (returnItems != null && returnItems.length > 0) {
					writer.write("<DSCertBaseInfo>");
					for (int i = 0; i < returnItems.length; i++) {
						tmpStr = returnItems[i];
						if (tmpStr != null && !tmpStr.equals("")) {
							writer.write("<Item name=\"");
							// Certificate items are trimmed before lowercasing, so " SubjectDN "
							// becomes "subjectdn".
							writer.write(tmpStr.trim().toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSCertBaseInfo>");
				}
				// DSCertExtInfo 标签
				returnItems = this.responseItems.getCertExtItems();
				if (returnItems != null && returnItems.length > 0) {
					writer.write("<DSCertExtInfo>");
					for (int i = 0; i < returnItems.length; i++) {
						tmpStr = returnItems[i];
						// Extension items drop only nulls, so an empty string yields <Item
						// name=""/>.
						if (tmpStr != null) {
							writer.write("<Item name=\"");
							writer.write(tmpStr.toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSCertExtInfo>");

				}
			}
			writer.write("</RequestRtnContent>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// Any I/O failure while writing, including while copying either stream, is logged and
			// rethrown as CSSException -10701107.
			LOGGER.error("errorCode: -10701107, errorMessage: 验证签名时向服务器发送请求报文时产生异常！", e);
			throw new CSSException("-10701107", "验证签名时向服务器发送请求报文时产生异常！", e);
		} finally {
			// A failing close is rethrown with the same code and replaces any exception already
			// leaving the try block.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error(
							"errorCode: -10701107, errorMessage: 验证签名时向服务器发送请求报文时产生异常！",
							e);
					throw new CSSException("-10701107",
							"验证签名时向服务器发送请求报文时产生异常！", e);
				}
			}
		}

	}

	/**
	 * 获取响应报文解析类
	 * 
	 * @return
	 */
	public XMLResponseParser getResponseParser() {
		return new VSignXMLResponseParser();
	}

	public InputStream getSrcIn() {
		return srcIn;
	}

	public void setSrcIn(InputStream srcIn) {
		this.srcIn = srcIn;
	}

	public InputStream getSignDataIn() {
		return signDataIn;
	}

	public void setSignDataIn(InputStream signDataIn) {
		this.signDataIn = signDataIn;
	}

	public int getVerifyMode() {
		return verifyMode;
	}

	public void setVerifyMode(int verifyMode) {
		this.verifyMode = verifyMode;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) throws IOException {
		// The stream is opened before the file is recorded, so if the constructor throws
		// IOException both srcIn and sourceFile keep their old values.
		this.srcIn = new XMLEncapFileInputStream(sourceFile);
		this.sourceFile = sourceFile;
	}

	public VSignResponseItems getResponseItems() {
		return responseItems;
	}

	public void setResponseItems(VSignResponseItems responseItems) {
		this.responseItems = responseItems;
	}

}

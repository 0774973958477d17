/*
 * Builds the XML request for a digital envelope or a signed envelope and streams it to an output
 * stream. The plaintext comes from the constructor or from setSrcFile. Recipient aliases,
 * algorithms, application id and mode are set through setters before writeIn2OutAsXml is called
 * once. The plaintext bytes are copied from the input stream directly between the surrounding
 * tags. getResponseParser supplies the parser for the server's envelope reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.EncryptEnvelopXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* <p>
* <code>EncryptEnvelopRequestSet</code>PCS网关数字信封请求包构造。
*/
public class EncryptEnvelopRequestSet extends AbstractRequestSet {

	private static final Log LOGGER = LogFactory.getLog(EncryptEnvelopRequestSet.class);

	/**
	 * 数字信封接收方证书别名
	 */
	private String[] certAlias;
	
	/**
	 * 数字信封算法标识
	 */
	private String encryptAlg;
	
	/**
	 * 签名信封，部署应用id
	 */
	private String appId;
	
	/**
	 * 签名摘要算法
	 */
	private String digestAlg;
	
	/**
	 * 原文输入流
	 */
	private InputStream srcIn;
	
	/**
	 * 原文文件
	 */
	private File srcFile;
	
	/**
	 * 信封处理方式，1：信封，2：签名信封
	 */
	private int envelopMode;
	
	/**
	 * 构造信封请求包
	 * @param srcIn 原文数据
	 * 
	 */
	public EncryptEnvelopRequestSet(InputStream srcIn) {
		super();
		// The stream is only read when writeIn2OutAsXml runs, so it must stay open until then; a
		// later setSrcFile call replaces it.
		this.srcIn = srcIn;
	}

	/**
	 * 将证书别名规划到请求报文中
	 * @param writer
	 * @throws IOException
	 */
	private void addAlias2XML(Writer writer) throws IOException {
		// Each alias becomes its own alias element inside CertAlias, in array order; for example
		// {"a","b"} yields <alias>a</alias><alias>b</alias>, while a null or empty array leaves
		// CertAlias with no content.
		if (certAlias != null && certAlias.length > 0) {
			for (int i = 0; i < certAlias.length; i++) {
				writer.write("<alias>");
				writer.write(certAlias[i]);
				writer.write("</alias>");
			}
		} else {
			// 未指定接收方证书别名时写入空内容
			writer.write("");
		}
	}
	
	/**
	 * The elements are written in a fixed order in one pass; encryptAlg, and appId in mode 2, go
	 * through Writer.write, which throws NullPointerException on null, so they must be set first.
	 */
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		
		try {
			writer = getWriterFromOutputStream(out);
			
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.write("<DSignContext Version =\"1.0\">");
			
			// Only modes 1 and 2 switch doBase64 on, which makes writeInputStream Base64-encode
			// the plaintext.
			boolean doBase64 = false;
			
			// 签名信封
			if (envelopMode == 2){
				// The signed envelope (mode 2) also sends the application id in ApplyID before the
				// plaintext.
				writer.write("<Request svcid=\"doSignEnvelop\">");
				writer.write("<ApplyID>");
				writer.write(appId);
				writer.write("</ApplyID>");
				doBase64 = true;
			}
			// in case to envelop
			else if (envelopMode == 1){
				writer.write("<Request svcid=\"doEnvelop\">");
				
				//to encode base64
				doBase64 = true;
			}
			
			writer.write("<PlainData type=\"0\">");
			
			// Flush the buffered tag text before writeInputStream writes raw bytes straight to
			// out; without this the plaintext could reach the stream ahead of its opening tag.
			writer.flush();
			// 写入原文
			writeInputStream(srcIn, out, doBase64);
			
			writer.write("</PlainData>");
			
			writer.write("<CertAlias>");
			addAlias2XML(writer);
			writer.write("</CertAlias>");
			
			writer.write("<EncAlg>");
			writer.write(encryptAlg);
			writer.write("</EncAlg>");
			
			writer.write("<DSDigestALG>");
			// The digest algorithm is optional: when it is null, an empty DSDigestALG element is
			// still written.
			if (digestAlg != null) {
				writer.write(digestAlg);
			}
			writer.write("</DSDigestALG>");
			
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// I/O failures are logged with their cause and rethrown as CSSException code
			// -10703204.
			LOGGER.error("errorCode: -10703204, errorMessage: 信封操作：构造并发送XML输出流出现异常！", e);
			throw new CSSException("-10703204","信封操作：构造并发送XML输出流出现异常！");
		} finally {
			// The writer is closed even after a failure, and a failure on close is reported with
			// the same code.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorCode: -10703204, errorMessage: 信封操作：构造并发送XML输出流出现异常！", e);
					throw new CSSException("-10703204","信封操作：构造并发送XML输出流出现异常！");
				}
			}
		}
	}

	/* 信封时的响应报文解析器
	 */
	public XMLResponseParser getResponseParser() {
		return new EncryptEnvelopXMLResponseParser();
	}

	/**
	 * 获取数字信封接收方证书别名
	 * @return 数字信封接收方证书别名
	 */
	public String[] getCertAlias() {
		return certAlias;
	}

	/**
	 * 设置数字信封接收方证书别名
	 * @param certAlias 数字信封接收方证书别名
	 */
	public void setCertAlias(String[] certAlias) {
		this.certAlias = certAlias;
	}

	/**
	 * 获取数字信封算法标识
	 * @return 数字信封算法标识
	 */
	public String getEncryptAlg() {
		return encryptAlg;
	}

	/**
	 * 设置数字信封算法标识
	 * @param encryptAlg 数字信封算法标识
	 */
	public void setEncryptAlg(String encryptAlg) {
		this.encryptAlg = encryptAlg;
	}

	
	/**
	 * 获取签名信封中使用的应用id
	 * @return
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 设置签名信封中使用的应用id
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	
	
	/**
	 * 获取签名信封中的签名摘要算法
	 * @return
	 */
	public String getDigestAlg() {
		return digestAlg;
	}

	/**
	 * 设置签名信封中的签名摘要算法
	 * @param digestAlg
	 */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	
	
	/**
	 * 获取原文文件
	 * @return
	 */
	public File getSrcFile() {
		return srcFile;
	}

	/**
	 * 设置原文文件
	 * @param srcFile
	 */
	public void setSrcFile(File srcFile) throws IOException {
		// Opens the file at once as an XMLEncapFileInputStream, replacing any stream given to the
		// constructor; an IOException from creating it propagates to the caller.
		this.srcIn = new XMLEncapFileInputStream(srcFile);
		this.srcFile = srcFile;
	}

	
	/**
	 * 信封方式：信封/签名信封
	 * @return
	 */
	public int getEnvelopMode() {
		return envelopMode;
	}

	/**
	 * 信封方式：信封/签名信封
	 * @param envelopMode
	 */
	public void setEnvelopMode(int envelopMode) {
		// The field stays 0 until set, and writeIn2OutAsXml recognises only 1 and 2.
		this.envelopMode = envelopMode;
	}
}

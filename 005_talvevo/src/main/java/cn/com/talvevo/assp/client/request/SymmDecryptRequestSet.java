/*
 * Builds the XML request for symmetric decryption with a key held by the server. The ciphertext
 * stream is copied into EncryptedData and the key number is written into KeyID. Both must be set
 * through their setters before writeIn2OutAsXml is called. getResponseParser returns a new parser
 * for the decryption reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.SymmDecryptXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* <p>
* <code>SymmDecryptRequestSet</code>对称解密（获取单位对称密钥进行解密）请求包构造。
*/
public class SymmDecryptRequestSet extends AbstractRequestSet {

	private static final Log LOGGER = LogFactory.getLog(SymmDecryptRequestSet.class);

	/**
	 * 对称密钥号
	 */
	private String symmKeyNo;
	
	/**
	 * 待解密数据输入流
	 */
	private InputStream encryptData;
	
	
	public XMLResponseParser getResponseParser() {
		return new SymmDecryptXMLResponseParser();
	}

	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
			writer.write("<DSignContext Version =\"1.0\">");
			writer.write("<Request svcid=\"doSymDecrypt\">");
			writer.write("<EncryptedData>");
			// Flush the buffered tags before writeInputStream writes straight to out, so the
			// ciphertext lands inside EncryptedData; it is passed with Base64 off, unlike the
			// plaintext in the encrypt request.
			writer.flush();
			// 写入待解密数据
			writeInputStream(encryptData, out, false);
			writer.write("</EncryptedData>");
			writer.write("<KeyID>");
			// symmKeyNo must be non-null, since Writer.write throws NullPointerException on null.
			writer.write(symmKeyNo);
			writer.write("</KeyID>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// The CSSException here carries only the I/O message and cause, with no fixed error
			// code, both for write failures and for close failures.
			LOGGER.error(e.getMessage(), e);
			throw new CSSException(e.getMessage(),e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
					throw new CSSException(e.getMessage(),e);
				}
			}
		}
		
	}

	/**
	 * 获取对称密钥号
	 * @return 对称密钥号
	 */
	public String getSymmKeyNo() {
		return symmKeyNo;
	}

	/**
	 * 设置对称密钥号
	 * @param symmKeyNo 对称密钥号
	 */
	public void setSymmKeyNo(String symmKeyNo) {
		this.symmKeyNo = symmKeyNo;
	}

	/**
	 * 获取待解密数据输入流
	 * @return 待解密数据输入流
	 */
	public InputStream getEncryptData() {
		return encryptData;
	}

	/**
	 * 设置待解密数据输入流
	 * @param encryptData 待解密数据输入流
	 */
	public void setEncryptData(InputStream encryptData) {
		this.encryptData = encryptData;
	}
}

/*
 * Turns plain text and a Base64 certificate into a WSpubKeyEncrypt request. The text is
 * Base64-encoded while the XML is built, the certificate is copied as given, and PlainText
 * precedes Cert directly under Request.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.util.Base64;

/**
 * @ClassName WSPubKeyEncryptRequestSet
 * @Description 公钥加密服务的请求数据类
 * 
 */
public class WSPubKeyEncryptRequestSet implements WSRequestSet {
	/**
	 * 入参：待加密数据
	 */
	private String inData;

	/**
	 * 入参：证书Base64编码的字符串
	 */
	private String base64EncodeCert;

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSpubKeyEncrypt\">");

		// 待加密数据先做Base64编码
		bf.append("<PlainText>").append(
				Base64.encodeBytes(this.inData.getBytes())).append("</PlainText>");

		bf.append("<Cert>").append(this.base64EncodeCert).append("</Cert>");

		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}

	/**
	 * @return Returns the base64EncodeCert.
	 */
	public String getBase64EncodeCert() {
		return base64EncodeCert;
	}

	/**
	 * @param base64EncodeCert
	 *            The base64EncodeCert to set.
	 */
	public void setBase64EncodeCert(String base64EncodeCert) {
		this.base64EncodeCert = base64EncodeCert;
	}

	/**
	 * @return Returns the inData.
	 */
	public String getInData() {
		return inData;
	}

	/**
	 * @param inData
	 *            The inData to set.
	 */
	public void setInData(String inData) {
		this.inData = inData;
	}
}

/*
 * Wraps data to decrypt in a WSpriKeyDecrypt request, writing it as a CipherText element directly
 * under Request.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 私钥解密服务的请求数据类 <br>
 * 
 */
public class WSPriKeyDecryptRequestSet implements WSRequestSet {
	private String inData; //待解密数据

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSpriKeyDecrypt\">");
		// inData is inserted unchanged, unlike the public-key encrypt request, which
		// Base64-encodes its input; null becomes the text null.
		bf.append("<CipherText>").append(this.inData).append("</CipherText>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}
	/**
	 * @return Returns the inData.
	 */
	public String getInData() {
		return inData;
	}
	/**
	 * @param inData The inData to set.
	 */
	public void setInData(String inData) {
		this.inData = inData;
	}

}

/*
 * Wraps an encryption-method value in a WSsetEncryptMethod request document, with EncryptMethod
 * nested in ParaInfo under Request and DSignContext.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 设置当前加密方法的服务请求数据类 <br>
 * 
 */
public class SetEncryptMethodRequestSet implements WSRequestSet {
	private String encryptMethod; // 加密方法

	/**
	 * @return Returns the encryptMethod.
	 */
	public String getEncryptMethod() {
		return encryptMethod;
	}

	/**
	 * @param encryptMethod
	 *            The encryptMethod to set.
	 */
	public void setEncryptMethod(String encryptMethod) {
		this.encryptMethod = encryptMethod;
	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		// The XML declaration ends with a lone carriage return rather than CRLF, and the remaining
		// elements follow with no line breaks.
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSsetEncryptMethod\">");
		bf.append("<ParaInfo>");
		bf.append("<EncryptMethod>").append(encryptMethod).append("</EncryptMethod>");
		bf.append("</ParaInfo>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();

	}

}

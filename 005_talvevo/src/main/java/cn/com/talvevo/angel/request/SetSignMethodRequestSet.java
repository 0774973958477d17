/*
 * Wraps a signing-method value in a WSsetSignMethod request document, with SignMethod nested in
 * ParaInfo under Request and DSignContext.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 设置当前签名方法的请求服务数据类 <br>
 * 
 */
public class SetSignMethodRequestSet implements WSRequestSet {
	private String signMethod; // 签名方法

	/**
	 * @return Returns the signMethod.
	 */
	public String getSignMethod() {
		return signMethod;
	}

	/**
	 * @param signMethod
	 *            The signMethod to set.
	 */
	public void setSignMethod(String signMethod) {
		this.signMethod = signMethod;
	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSsetSignMethod\">");
		bf.append("<ParaInfo>");
		// signMethod is appended as-is, so a null becomes the text null and markup characters are
		// not escaped.
		bf.append("<SignMethod>").append(signMethod).append("</SignMethod>");
		bf.append("</ParaInfo>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}

}

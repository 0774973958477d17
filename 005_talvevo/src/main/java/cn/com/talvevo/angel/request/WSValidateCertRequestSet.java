/*
 * Wraps a Base64 certificate in a WSvalidateCert request, writing it as a Cert element directly
 * under Request without a ParaInfo wrapper.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 验证证书合法性服务的请求数据类 <br>
 * 
 */
public class WSValidateCertRequestSet implements WSRequestSet {
	private String base64EncodeCert; // 客户端证书Base64编码串

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSvalidateCert\">");
		// The certificate string is copied as given, not re-encoded; set it first, or the element
		// holds the text null.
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
	 * @param base64EncodeCert The base64EncodeCert to set.
	 */
	public void setBase64EncodeCert(String base64EncodeCert) {
		this.base64EncodeCert = base64EncodeCert;
	}

}

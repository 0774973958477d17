/*
 * Carries a Base64 certificate and a type selector and writes them as a WSgetCertInfo request,
 * with Base64EncodeCert then Type under ParaInfo. The string is built from the field values at
 * call time, so later setter calls change the next serialization.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 从证书数据中获取证书详细信息的请求数据类 <br>
 * 
 */
public class GetCertInfoRequestSet implements WSRequestSet {
	private String base64EncodeCert; // 客户端证书Base64编码串
	private String type;// 要获取内容的类型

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
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);

		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSgetCertInfo\">");
		bf.append("<ParaInfo>");
	
		// Values go in verbatim with no XML escaping, so they must not contain markup characters,
		// and null becomes the text null.
		bf.append( "<Base64EncodeCert>").append( base64EncodeCert ).append("</Base64EncodeCert>" );
		bf.append("<Type>").append(type).append("</Type>");
		
		bf.append("</ParaInfo>" );
		bf.append("</Request>");
		bf.append("</DSignContext>");

		return bf.toString();

	}

}

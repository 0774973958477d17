/*
 * Holds a single Base64 plain-data string and serializes it into a WScreateTimeStampRequest
 * request document wrapped in DSignContext.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 创建时间戳请求服务的请求数据类 <br>
 * 
 */
public class CreateTimeStampRequestRequestSet implements WSRequestSet {

	private String plainData; //原文Base64编码串

	public String getPlainData() {
		return plainData;
	}

	public void setPlainData(String plainData) {
		this.plainData = plainData;

	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WScreateTimeStampRequest\">");
		bf.append("<PlainData>");
		// The value is inserted verbatim with no XML escaping, and a field that was never set
		// becomes the literal text null.
		bf.append(plainData);
		bf.append("</PlainData>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}
}

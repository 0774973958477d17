/*
 * Holds one Base64 time-stamp request string and turns it into a WScreateTimeStampResponse request
 * document; set the field before calling write2XMLString.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 创建时间戳响应服务的请求数据类 <br>
 * 
 */
public class CreateTimeStampResponseRequestSet implements WSRequestSet {
	private String timeStampRequest;//时间戳请求的Base64编码串

	public String getTimeStampRequest() {
		return timeStampRequest;
	}

	public void setTimeStampRequest(String timeStampRequest) {
		this.timeStampRequest = timeStampRequest;

	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WScreateTimeStampResponse\">");
		bf.append("<TimeStampRequest>");
		// The value is inserted verbatim with no escaping, and an unset field is written as the
		// text null inside TimeStampRequest.
		bf.append(timeStampRequest);
		bf.append("</TimeStampRequest>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}
}

/*
 * Carries a time-stamped signature value and a result-type selector and writes them as a request
 * whose svcid is WSparseTimeStamp, with TimeStampResult then Type under ParaInfo. Only the current
 * field values are read, so call both setters before write2XMLString.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 解析时间戳响应服务的请求数据类 <br>
 * 
 */
public class GetTimeStampInfoRequestSet implements WSRequestSet {

	private String timeStampResult; //  带时间戳的签名值
	private String type;// 要解析的结果类型

	/**
	 * @return Returns the timeStampResult.
	 */
	public String getTimeStampResult() {
		return timeStampResult;
	}

	/**
	 * @param timeStampResult
	 *            The timeStampResult to set.
	 */
	public void setTimeStampResult(String timeStampResult) {
		this.timeStampResult = timeStampResult;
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
		// The service id is the fixed string WSparseTimeStamp and is not derived from the class
		// name, so renaming the class leaves the requested service unchanged.
		bf.append("<Request svcid=\"WSparseTimeStamp\">");
		bf.append("<ParaInfo>");
	
		bf.append( "<TimeStampResult>").append( timeStampResult ).append("</TimeStampResult>" );
		bf.append("<Type>").append(type).append("</Type>");
		
		bf.append("</ParaInfo>" );
		bf.append("</Request>");
		bf.append("</DSignContext>");

		return bf.toString();

	}

}

package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * @ClassName WSParseXMLSignedDataRequestSet
 * @Description 对XML签名信息进行解析的请求报文类
 * 
 */
public class WSParseXMLSignedDataRequestSet implements WSRequestSet {
	/**
	 * XML 签名信息的Base64编码串
	 */
	private String base64XMLSignedData;

	/**
	 * 0 验证并解析 1 只解析 默认为0
	 */
	private int type;

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);

		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
		bf.append("<DSignContext Version =\"1.0\">\r\n");
		bf.append("<Request svcid=\"WSparseXMLSign\">\r\n");
		bf.append("<XMLSignData>").append(this.base64XMLSignedData).append(
				"</XMLSignData>");
		bf.append("<ParaInfo><Type>").append(this.type);
		bf.append("</Type></ParaInfo>\r\n");
		bf.append("</Request>\r\n");
		bf.append("</DSignContext>\r\n");
		return bf.toString();
	}

	/**
	 * @return Returns the base64XMLSignedData.
	 */
	public String getBase64XMLSignedData() {
		return base64XMLSignedData;
	}

	/**
	 * @param base64XMLSignedData
	 *            The base64XMLSignedData to set.
	 */
	public void setBase64XMLSignedData(String base64XMLSignedData) {
		this.base64XMLSignedData = base64XMLSignedData;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

}

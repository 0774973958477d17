/*
 * Carries Base64 PKCS#7 signed data plus a type selector and serializes them as a
 * WSgetP7SignDataInfo request, with Pkcs7SignData then Type inside ParaInfo. write2XMLString reads
 * the fields at call time and changes no state, so it can be called repeatedly.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 从P7签名数据中获取信息服务的请求数据类 <br>
 * 
 */
public class GetP7SignDataInfoRequestSet implements WSRequestSet {
	private String pkcs7SignData; //  P7签名数据Base64编码串
	private String type;// 要获取的数据类型

	/**
	 * @return Returns the pkcs7SignData.
	 */
	public String getPkcs7SignData() {
		return pkcs7SignData;
	}

	/**
	 * @param pkcs7SignData
	 *            The pkcs7SignData to set.
	 */
	public void setPkcs7SignData(String pkcs7SignData) {
		this.pkcs7SignData = pkcs7SignData;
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
		bf.append("<Request svcid=\"WSgetP7SignDataInfo\">");
		bf.append("<ParaInfo>");
	
		// The signed data is copied in as given, not encoded or escaped here, and an unset field
		// becomes the text null.
		bf.append( "<Pkcs7SignData>").append( pkcs7SignData ).append("</Pkcs7SignData>" );
		bf.append("<Type>").append(type).append("</Type>");
		
		bf.append("</ParaInfo>" );
		bf.append("</Request>");
		bf.append("</DSignContext>");

		return bf.toString();

	}

}

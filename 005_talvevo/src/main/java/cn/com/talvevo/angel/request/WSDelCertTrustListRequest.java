/*
 * Builds a WSdelCTL request that names the trust list in a ctlAltName element placed directly
 * under Request, with no ParaInfo wrapper.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 删除证书信任列表的请求数据类 <br>
 * 
 */
public class WSDelCertTrustListRequest implements WSRequestSet {
	private String ctlAltName; // 证书绑定信任列表名称

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSdelCTL\">");
		// The element name keeps its lower-case spelling ctlAltName, and an unset name is written
		// as the text null.
		bf.append("<ctlAltName>").append(ctlAltName).append("</ctlAltName>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}

	/**
	 * @return Returns the ctlAltName.
	 */
	public String getCtlAltName() {
		return ctlAltName;
	}

	/**
	 * @param ctlAltName
	 *            The ctlAltName to set.
	 */
	public void setCtlAltName(String ctlAltName) {
		this.ctlAltName = ctlAltName;
	}

}

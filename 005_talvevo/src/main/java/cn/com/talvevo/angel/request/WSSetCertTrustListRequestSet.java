package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.EnvelopRequestSet;

/**
 * Request that stores one certificate trust list (svcid WSsetCTL):
 * {@code <ctlAltName>name</ctlAltName><ctlContent>content</ctlContent>}, the element names of
 * the query / delete requests and of the query answer. The values are XML-escaped.
 */
public class WSSetCertTrustListRequestSet implements WSRequestSet {
	private String ctlAltName; // name of the trust list
	private String ctlContent; // content of the trust list

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSsetCTL\">");
		bf.append("<ctlAltName>").append(ctlAltName == null ? "" : EnvelopRequestSet.escapeXml(ctlAltName)).append("</ctlAltName>");
		bf.append("<ctlContent>").append(ctlContent == null ? "" : EnvelopRequestSet.escapeXml(ctlContent)).append("</ctlContent>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}

	public String getCtlAltName() {
		return ctlAltName;
	}

	public void setCtlAltName(String ctlAltName) {
		this.ctlAltName = ctlAltName;
	}

	public String getCtlContent() {
		return ctlContent;
	}

	public void setCtlContent(String ctlContent) {
		this.ctlContent = ctlContent;
	}
}

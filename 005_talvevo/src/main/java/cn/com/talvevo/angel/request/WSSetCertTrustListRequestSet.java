package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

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
		bf.append("<ctlAltName>").append(escapeXml(ctlAltName)).append("</ctlAltName>");
		bf.append("<ctlContent>").append(escapeXml(ctlContent)).append("</ctlContent>");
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

	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}

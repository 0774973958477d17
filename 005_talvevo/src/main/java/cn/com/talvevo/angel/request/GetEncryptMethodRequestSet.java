package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * Request for the server's current symmetric encryption method (svcid WSgetEncryptMethod); it has no parameters.
 */
public class GetEncryptMethodRequestSet implements WSRequestSet {

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(200);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSgetEncryptMethod\">");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}
}

/*
 * Response that adds the UID, taken from the first UID element anywhere in the response document;
 * if reading fails, the stack trace is printed and uid stays unset.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public class QueryUIDByKIDResponse extends TxResponseBase {
	private String uid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	protected void initOtherPar(Document document) {
		try {
			this.setUid(XmlUtil.getNodeText(document, "UID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

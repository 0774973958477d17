/*
 * Reads a key ID query reply, keeping the KeyID element text beside the base code and message.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public class QueryKIDByUIDResponse extends TxResponseBase {
	private String keyID;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	/**
	 * A lookup failure is printed and leaves keyID null.
	 */
	@Override
	protected void initOtherPar(Document document) {
		try {
			this.setKeyID(XmlUtil.getNodeText(document, "KeyID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Reads a certificate bind reply, keeping the KeyID and UID element texts beside the base code and
 * message.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public class CertBindResponse extends TxResponseBase {
	private String keyID;
	private String uid;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Reads KeyID, then UID; a thrown exception is printed and not passed on.
	 */
	@Override
	protected void initOtherPar(Document document) {
		try {
			this.setKeyID(XmlUtil.getNodeText(document, "KeyID"));
			this.setUid(XmlUtil.getNodeText(document, "UID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Request for the remote encrypt service that carries a key number and Base64 plaintext and turns
 * them into an XML message with service id doSymEncrypt.
 */
package cn.com.talvevo.assp.encrypt;

import cn.com.talvevo.assp.css.util.RequestSet;

public class SymmEncryptRequestSet extends RequestSet {

	private String      symmKeyNo;
	private String      plainData;
	private static final long serialVersionUID = -5262386490851052244L;

	/**
	 * Field values are appended as given, so the plaintext must already be Base64 text and a null
	 * field appears as the text "null".
	 */
	public String toXMLString() {
		StringBuffer bf = new StringBuffer(3000);

		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"doSymEncrypt\">");
		bf.append("<PlainData>").append(plainData).append("</PlainData>");
		bf.append("<KeyID>").append(symmKeyNo).append("</KeyID>");
        bf.append("</Request>");
        bf.append("</DSignContext>");

		return bf.toString();
	}

	public String getSymmKeyNo() {
		return symmKeyNo;
	}

	public void setSymmKeyNo(String symmKeyNo) {
		this.symmKeyNo = symmKeyNo;
	}

	public String getPlainData() {
		return plainData;
	}

	public void setPlainData(String plainData) {
		this.plainData = plainData;
	}

}

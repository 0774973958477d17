/*
 * Request for the remote decrypt service that carries a key number and Base64 ciphertext and turns
 * them into an XML message with service id doSymDecrypt.
 */
package cn.com.talvevo.assp.encrypt;

import cn.com.talvevo.assp.css.util.RequestSet;

public class SymmDecryptRequestSet extends RequestSet {

	private String symmKeyNo;
	private String encryptData;
	private static final long serialVersionUID = -5262386490851052244L;

	/**
	 * Field values are appended as given, so the ciphertext must already be Base64 text and a null
	 * field appears as the text "null".
	 */
	public String toXMLString() {
		StringBuffer bf = new StringBuffer(3000);

		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"doSymDecrypt\">");
		bf.append("<EncryptedData>").append(encryptData).append("</EncryptedData>");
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

	public String getEncryptData() {
		return encryptData;
	}

	public void setEncryptData(String encryptData) {
		this.encryptData = encryptData;
	}

}

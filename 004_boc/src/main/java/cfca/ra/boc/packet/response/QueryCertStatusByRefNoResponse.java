/*
 * Reads a status query reply, keeping the CertStatus element text beside the base code and
 * message.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public class QueryCertStatusByRefNoResponse extends TxResponseBase {
	private String certStatus;

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	/**
	 * A lookup failure is printed and leaves certStatus null.
	 */
	@Override
	protected void initOtherPar(Document document) {
		try {
			this.setCertStatus(XmlUtil.getNodeText(document, "CertStatus"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Response whose signData is never read from the document; only setSignData changes it, while code
 * and message come from the base.
 */
package cfca.ra.boc.packet.response;

import org.w3c.dom.Document;

public class SignResponse extends TxResponseBase {
	private String signData;

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public String getSignData() {
		return signData;
	}

	@Override
	protected void initOtherPar(Document document) {
	}
}

/*
 * Builds the XML for transaction 2402: a header transid of 2402 and a body with only the key ID,
 * then hands the document to postProcess. TPCServer.tx2402 sets the key ID and then calls
 * process() here.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TX2402Request extends TxBaseRequest {
	protected String keyID = null;

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	@Override
	public void process() throws Exception {
		txCode = "2402";

		DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
		Document document=documentBuilder.newDocument();

		Element Request=document.createElement("req");
		Element Head=document.createElement("header");
		Element Transid=document.createElement("transid");
		
		Element Body=document.createElement("body");
		Element KeyID=document.createElement("keyid");
		
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		
		Head.appendChild(Transid);
		Transid.setTextContent(txCode);
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		
		
		postProcess(document);
		
	}

}

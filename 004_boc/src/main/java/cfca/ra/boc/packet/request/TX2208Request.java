/*
 * Builds the XML for transaction 2208 from four plain string fields, with no UserInfoRequest. The
 * body lists keyid, refno, authcode and p10 in that order under a header whose transid is 2208,
 * and the finished document goes to postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TX2208Request extends TxBaseRequest {
	
	
	
	
	protected String keyID = null;
	protected String refNO = null;
	protected String authCode = null;
	protected String p10 = null;

	
	
	public String getKeyID() {
		return keyID;
	}
	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}
	public String getRefNO() {
		return refNO;
	}
	public void setRefNO(String refNO) {
		this.refNO = refNO;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public String getP10() {
		return p10;
	}
	public void setP10(String p10) {
		this.p10 = p10;
	}
	

	public void process() throws Exception{
		txCode = "2208";

		DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
		Document document=documentBuilder.newDocument();

		Element Request=document.createElement("req");
		Element Head=document.createElement("header");
		Element Transid=document.createElement("transid");
		
		Element Body=document.createElement("body");

		Element RefNO = document.createElement("refno");
		Element AuthCode = document.createElement("authcode");
		// This local Element named p10 hides the field of the same name inside process(), which is
		// why the field is read as this.p10 below.
		Element p10 = document.createElement("p10");
		Element KeyID = document.createElement("keyid");
		
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		
		Head.appendChild(Transid);
		Transid.setTextContent(txCode);
		
		// keyid is appended first although it was created last, because output order follows
		// appendChild.
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		
		Body.appendChild(RefNO);
		RefNO.setTextContent(refNO);		

		Body.appendChild(AuthCode);
		AuthCode.setTextContent(authCode);
		
		Body.appendChild(p10);
		p10.setTextContent(this.p10);		
		
		postProcess(document);
		
	}

	

}

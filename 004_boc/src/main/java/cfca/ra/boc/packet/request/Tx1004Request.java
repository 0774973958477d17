/*
 * Builds the request document for transaction 1004: a Request root with a Head holding TxCode, and
 * a Body holding UID, ApplicationID, VerifyOption, HashAlg, PlainText and Signature, in that
 * order. process() reads the fields filled by the setters, so the setters must be called first,
 * and the finished document goes to postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1004Request extends TxBaseRequest {
	private String uID;
	private String applicationID;
	private String verifyOtion;
	private String hashAlg;
	private String plainText;
	private String signature;

	public void setUID(String uID) {
		this.uID = uID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setVerifyOtion(String verifyOtion) {
		this.verifyOtion = verifyOtion;
	}

	public void setHashAlg(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1004";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element UID = document.createElement("UID");
		Element ApplicationID = document.createElement("ApplicationID");
		// This element is named VerifyOption; its text comes from the verifyOtion field.
		Element VerifyOption = document.createElement("VerifyOption");
		Element HashAlg = document.createElement("HashAlg");
		Element PlainText = document.createElement("PlainText");
		Element Signature = document.createElement("Signature");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		TxCode.setTextContent(txCode);
		// All six Body elements are always written; a null field leaves its element present but
		// empty, because none of them is optional here.
		Body.appendChild(UID);
		UID.setTextContent(uID);
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);
		Body.appendChild(VerifyOption);
		VerifyOption.setTextContent(verifyOtion);
		Body.appendChild(HashAlg);
		HashAlg.setTextContent(hashAlg);
		Body.appendChild(PlainText);
		PlainText.setTextContent(plainText);
		Body.appendChild(Signature);
		Signature.setTextContent(signature);

		// Called once all six Body elements are in place.
		postProcess(document);
	}
}

/*
 * Builds the request document for transaction 1003: a Request root with a Head holding TxCode, and
 * a Body holding KeyID, UID, CustomerID, ApplicationID and, when set, SystemType, in that order.
 * process() reads the fields the setters fill, so the setters come first, and the finished
 * document is passed to postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1003Request extends TxBaseRequest {
	private String keyID;
	private String uID;
	private String customerID;
	private String applicationID;
	private String systemType;

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1003";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element KeyID = document.createElement("KeyID");
		Element UID = document.createElement("UID");
		Element CustomerID = document.createElement("CustomerID");
		Element ApplicationID = document.createElement("ApplicationID");
		Element SystemType = document.createElement("SystemType");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		TxCode.setTextContent(txCode);
		// Body children appear in the order they are appended, so moving a pair of lines here
		// changes the element order in the request.
		Body.appendChild(KeyID);
		// Null fields give empty elements rather than missing ones.
		KeyID.setTextContent(keyID);
		Body.appendChild(UID);
		UID.setTextContent(uID);
		Body.appendChild(CustomerID);
		CustomerID.setTextContent(customerID);
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);
		// SystemType alone is optional and is appended last.
		if (systemType != null) {
			Body.appendChild(SystemType);
			SystemType.setTextContent(systemType);
		}

		// Called once the tree is complete.
		postProcess(document);
	}
}

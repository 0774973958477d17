/*
 * Builds the request XML for transaction 1603 from four stored values: Head holds the TxCode and
 * Body holds KeyID, CustomerID, ApplicationID and ApplicationName in that order. The setters only
 * record values, and process reads each field once while building, so setter calls made afterwards
 * do not reach that document, which is passed to the inherited postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1603Request extends TxBaseRequest {
	private String keyID;
	private String customerID;
	private String applicationID;
	private String applicationName;

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1603";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element KeyID = document.createElement("KeyID");
		Element CustomerID = document.createElement("CustomerID");
		Element ApplicationID = document.createElement("ApplicationID");
		Element ApplicationName = document.createElement("ApplicationName");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		// TxCode text comes from the inherited txCode set at the top of process, so that
		// assignment has to precede this.
		TxCode.setTextContent(txCode);
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		Body.appendChild(CustomerID);
		CustomerID.setTextContent(customerID);
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);
		Body.appendChild(ApplicationName);
		// Each null field still yields its element, empty, so the Body always has these four
		// children.
		ApplicationName.setTextContent(applicationName);

		postProcess(document);
	}
}

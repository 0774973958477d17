/*
 * Builds the request document for transaction 1002: a Request root with a Head holding TxCode, and
 * a Body holding ApplicationID, KeyID and, when set, SystemType. The setters must run before
 * process(), which reads their fields, and the finished document is handed to postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1002Request extends TxBaseRequest {
	private String applicationID;
	private String keyID;
	private String systemType;

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1002";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element ApplicationID = document.createElement("ApplicationID");
		Element KeyID = document.createElement("KeyID");
		Element SystemType = document.createElement("SystemType");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		TxCode.setTextContent(txCode);
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);
		Body.appendChild(KeyID);
		// A null keyID still yields a KeyID element, just an empty one.
		KeyID.setTextContent(keyID);
		// SystemType is the only element skipped when its field is null.
		if (systemType != null) {
			Body.appendChild(SystemType);
			SystemType.setTextContent(systemType);
		}

		// Called only after the whole tree is built.
		postProcess(document);
	}
}

/*
 * Builds the XML request for transaction 1602 with the same Request/Head/Body shape as 1601. Its
 * Body holds only the customer and credential fields, key ID, customer ID, an optional SystemType
 * and the application ID. It has no BranchNo, Telno, Proorg or Spvno1 element, even though the
 * base class holds those values. Callers set the user info, key ID and application ID, call
 * process(), then read getRequestPlainText().
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1602Request extends TxBaseRequest {
	private String keyID;
	private String applicationID;

	private UserInfoRequest userInfoRequest;

	public UserInfoRequest getUserInfoRequest() {
		return userInfoRequest;
	}

	public void setUserInfoRequest(UserInfoRequest userInfoRequest) {
		this.userInfoRequest = userInfoRequest;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	/**
	 * Unlike Tx1601Request, user fields go to setTextContent as they are, without turning null
	 * into an empty string. A null still leaves the element without text under DOM rules, and a
	 * null userInfoRequest throws NullPointerException at its first getter.
	 */
	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1602";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element CustomerType = document.createElement("CustomerType");
		Element UserName = document.createElement("UserName");
		Element CredentialType = document.createElement("CredentialType");
		Element CredentialNo = document.createElement("CredentialNo");
		Element KeyID = document.createElement("KeyID");
		Element CustomerID = document.createElement("CustomerID");
		Element SystemType = document.createElement("SystemType");
		Element ApplicationID = document.createElement("ApplicationID");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		TxCode.setTextContent(txCode);
		Body.appendChild(CustomerType);
		CustomerType.setTextContent(userInfoRequest.getCustomerType());
		Body.appendChild(UserName);
		UserName.setTextContent(userInfoRequest.getUserName());
		Body.appendChild(CredentialType);
		CredentialType.setTextContent(userInfoRequest.getCredentialType());
		Body.appendChild(CredentialNo);
		CredentialNo.setTextContent(userInfoRequest.getCredentialNo());
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		Body.appendChild(CustomerID);
		CustomerID.setTextContent(userInfoRequest.getCustomerID());
		// SystemType is appended only when it is non-null, and then it sits between CustomerID and
		// ApplicationID.
		if (userInfoRequest.getSystemType() != null) {
			Body.appendChild(SystemType);
			SystemType.setTextContent(String.valueOf(userInfoRequest.getSystemType()));
		}
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);

		// Stores the rendered, trimmed XML in requestPlainText for getRequestPlainText().
		postProcess(document);
	}
}

/*
 * Builds the XML request for transaction 1601 from a UserInfoRequest plus this object's key,
 * application, telno and spvno1 fields. It then hands the DOM to the base class, which renders it.
 * Callers fill the fields through the setters, including setUserInfoRequest, call process(), and
 * then read the rendered text through getRequestPlainText(). Most user fields are written as empty
 * text when null, while SystemType is left out entirely when null.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1601Request extends TxBaseRequest {
	private String keyID;
	private String applicationID;
	private String applicationName;
	/**
	 * Hides the inherited telno field, and the getter and setter here override the base ones, so
	 * process() reads this field rather than TxBaseRequest.telno.
	 */
	private String telno;
	/**
	 * Likewise hides the inherited spvno1, and the Spvno1 element takes this value.
	 */
	private String spvno1;

	/**
	 * Source of the customer fields; it must be set before process(), which dereferences it
	 * without a null check and would throw NullPointerException.
	 */
	private UserInfoRequest userInfoRequest;

	public String getSpvno1() {
		return spvno1;
	}

	public void setSpvno1(String spvno1) {
		this.spvno1 = spvno1;
	}

	public String getTelno() {
		return telno;
	}

	public void setTelno(String telno) {
		this.telno = telno;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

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
	 * Assigns txCode, builds Request with Head/TxCode and a Body whose children follow a fixed
	 * order, and stores the rendered text through postProcess; any value set earlier through
	 * setTxCode is overwritten with 1601.
	 */
	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1601";

		// A fresh factory and builder are made on every call, so no parser state carries over
		// between requests.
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
		Element BranchNo = document.createElement("BranchNo");
		Element KeyID = document.createElement("KeyID");
		Element CustomerID = document.createElement("CustomerID");
		Element SystemType = document.createElement("SystemType");
		Element Telno = document.createElement("Telno");
		Element Proorg = document.createElement("Proorg");
		Element Spvno1 = document.createElement("Spvno1");
		Element ApplicationID = document.createElement("ApplicationID");
		Element ApplicationName = document.createElement("ApplicationName");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		// TxCode carries the value assigned at the top of this method, so the head always reads
		// 1601.
		TxCode.setTextContent(txCode);
		Body.appendChild(CustomerType);
		// A null user field is replaced by an empty string, so for example a null customer type
		// yields a CustomerType element with no text instead of a NullPointerException later in
		// rendering.
		CustomerType.setTextContent(userInfoRequest.getCustomerType()==null?"":userInfoRequest.getCustomerType());
		Body.appendChild(UserName);
		UserName.setTextContent(userInfoRequest.getUserName()==null?"":userInfoRequest.getUserName());
		Body.appendChild(CredentialType);
		CredentialType.setTextContent(userInfoRequest.getCredentialType()==null?"":userInfoRequest.getCredentialType());
		Body.appendChild(CredentialNo);
		CredentialNo.setTextContent(userInfoRequest.getCredentialNo()==null?"":userInfoRequest.getCredentialNo());
		Body.appendChild(BranchNo);
		// The branch number comes from the inherited branchNo and is not null-checked; under DOM
		// setTextContent rules a null still leaves the element without text.
		BranchNo.setTextContent(this.getBranchNo());
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		
		Body.appendChild(CustomerID);
		CustomerID.setTextContent(userInfoRequest.getCustomerID()==null?"":userInfoRequest.getCustomerID());
		
		// SystemType is the only optional child here: when it is null the element is never
		// appended, so Body goes straight from CustomerID to Telno.
		if (userInfoRequest.getSystemType() != null) {
			Body.appendChild(SystemType);
			SystemType.setTextContent(String.valueOf(userInfoRequest.getSystemType()));
		}
		
		Body.appendChild(Telno);
		Telno.setTextContent(telno);
		Body.appendChild(Proorg);
		// Proorg is the inherited base field, set through TxBaseRequest.setProorg.
		Proorg.setTextContent(proorg);
		Body.appendChild(Spvno1);
		Spvno1.setTextContent(spvno1);
		Body.appendChild(ApplicationID);
		ApplicationID.setTextContent(applicationID);
		Body.appendChild(ApplicationName);
		ApplicationName.setTextContent(this.applicationName);

		// Rendering runs only after every child is attached; reading getRequestPlainText() before
		// process() gives null or the text from an earlier call.
		postProcess(document);
	}
}

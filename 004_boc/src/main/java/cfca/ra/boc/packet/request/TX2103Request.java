/*
 * Builds the XML for transaction 2103 with the same layout as the 2101 request. A header holds
 * transid, and the body holds customertype, username, credentialtype, credentialno, branchno,
 * keyid and customerid; the document then goes to postProcess. setUserInfoRequest has to come
 * before process(), because its getters are dereferenced directly.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TX2103Request  extends TxBaseRequest {
	protected UserInfoRequest userInfoRequest = null;
	protected String keyID = null;
	protected String branchNO = null;
		
	public String getKeyID() {
		return keyID;
	}
	
	public void setKeyID(String keyid) {
		this.keyID = keyid;
	}
	
	public String getBranchNO() {
		return branchNO;
	}
	
	public void setBranchNO(String branchNo) {
		this.branchNO = branchNo;
	}
	
	public UserInfoRequest getUserInfoRequest() {
		return userInfoRequest;
	}
	
	public void setUserInfoRequest(UserInfoRequest userInfoRequest) {
		this.userInfoRequest = userInfoRequest;
	}
	
	/**
	 * Assigning txCode before building makes transid read 2103, and a fresh Document per call
	 * keeps repeated calls from stacking elements.
	 */
	public void process() throws Exception{
		txCode = "2103";

		DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
		Document document=documentBuilder.newDocument();

		Element Request=document.createElement("req");
		Element Head=document.createElement("header");
		Element Transid=document.createElement("transid");
		
		Element Body=document.createElement("body");
		Element CustomerType=document.createElement("customertype");
		Element UserName=document.createElement("username");
		Element CredentialType=document.createElement("credentialtype");
		Element CredentialNo=document.createElement("credentialno");
		Element BranchNo=document.createElement("branchno");
		Element CustomerID=document.createElement("customerid");
		Element KeyID = document.createElement("keyid");
		
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		
		Head.appendChild(Transid);
		Transid.setTextContent(txCode);
		
		// Output order follows these appendChild calls. customerid closes the body although it was
		// created ahead of keyid, and a null getter result gives an empty element.
		Body.appendChild(CustomerType);
		CustomerType.setTextContent(userInfoRequest.getCustomerType());
		Body.appendChild(UserName);
		UserName.setTextContent(userInfoRequest.getUserName());
		Body.appendChild(CredentialType);
		CredentialType.setTextContent(userInfoRequest.getCredentialType());
		Body.appendChild(CredentialNo);
		CredentialNo.setTextContent(userInfoRequest.getCredentialNo());
		Body.appendChild(BranchNo);
		BranchNo.setTextContent(getBranchNo());
		Body.appendChild(KeyID);
		KeyID.setTextContent(keyID);
		
		Body.appendChild(CustomerID);
		CustomerID.setTextContent(userInfoRequest.getCustomerID());
		
		postProcess(document);
		
	}
}

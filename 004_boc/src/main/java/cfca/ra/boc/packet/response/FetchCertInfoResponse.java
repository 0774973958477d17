/*
 * Turns a certificate information reply into thirteen string fields covering holder identity, key
 * and reference IDs, validity times, status and DN. TxResponseBase.encapsulate parses the document
 * and sets code and message. It then calls initOtherPar here, which reads each element's text
 * through XmlUtil.getNodeText. All values stay raw strings, with no conversion or validation.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public class FetchCertInfoResponse extends TxResponseBase {
	private String userName;
	private String credentialType;
	private String credentialNo;
	private String branchNo;
	private String keyID;
	private String refNo;
	private String customerID;
	private String uID;
	/**
	 * Kept as a string here, whereas the request side converts SystemType with String.valueOf.
	 */
	private String systemType;
	/**
	 * Start and end times are stored exactly as the element text, and no date parsing happens.
	 */
	private String startTime;
	private String endTime;
	private String certStatus;
	private String dn;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(String credentialType) {
		this.credentialType = credentialType;
	}

	public String getCredentialNo() {
		return credentialNo;
	}

	public void setCredentialNo(String credentialNo) {
		this.credentialNo = credentialNo;
	}

	public String getBranchNo() {
		return branchNo;
	}

	public void setBranchNo(String branchNo) {
		this.branchNo = branchNo;
	}

	public String getKeyID() {
		return keyID;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * The uID accessors are named getuID and setuID after the field, not getUID.
	 */
	public String getuID() {
		return uID;
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	/**
	 * Lookups run in a fixed order inside one try. If any call throws, the trace is printed and
	 * every field after it stays unset, while encapsulate carries on because the exception never
	 * leaves this method.
	 */
	@Override
	protected void initOtherPar(Document document) {
		try {
			this.setUserName(XmlUtil.getNodeText(document, "UserName"));
			this.setCredentialType(XmlUtil.getNodeText(document, "CredentialType"));
			this.setCredentialNo(XmlUtil.getNodeText(document, "CredentialNo"));
			this.setBranchNo(XmlUtil.getNodeText(document, "BranchNo"));
			this.setKeyID(XmlUtil.getNodeText(document, "KeyID"));
			this.setRefNo(XmlUtil.getNodeText(document, "RefNo"));
			this.setCustomerID(XmlUtil.getNodeText(document, "CustomerID"));
			// The UID element fills the uID field.
			this.setuID(XmlUtil.getNodeText(document, "UID"));
			this.setSystemType(XmlUtil.getNodeText(document, "SystemType"));
			this.setStartTime(XmlUtil.getNodeText(document, "StartTime"));
			this.setEndTime(XmlUtil.getNodeText(document, "EndTime"));
			this.setCertStatus(XmlUtil.getNodeText(document, "CertStatus"));
			// The dn field comes from the CertDN element, not from an element named Dn.
			this.setDn(XmlUtil.getNodeText(document, "CertDN"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

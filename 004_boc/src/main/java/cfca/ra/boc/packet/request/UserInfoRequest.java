/*
 * Holds one customer's type, name, credential type and number, customer ID and system type as
 * plain strings, with no checks in any setter. RaFixture.customer fills it, and callers such as
 * RaFixture.apply pass its getters one by one to TPCServer calls.
 */
package cfca.ra.boc.packet.request;

/**
 * 客户信息
 */
public class UserInfoRequest {
	/**
	 * Every field starts as null until its setter is called.
	 */
	private String customerType;
	private String userName;
	private String credentialType;
	private String credentialNo;
	private String customerID;
	private String systemType;

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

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

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
}

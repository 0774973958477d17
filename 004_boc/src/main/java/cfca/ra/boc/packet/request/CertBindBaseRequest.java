/*
 * Abstract request that holds a UserInfoRequest, a key ID, body-level telno and spvno1 values and
 * a USB ID. It also exposes accessors for orgidt, chnlid, proorg, telno, spvno1, wkstation and
 * flowno, which are inherited from TxBaseRequest rather than declared here.
 */
package cfca.ra.boc.packet.request;

public abstract class CertBindBaseRequest extends TxBaseRequest{
	/**
	 * Kept apart from the inherited telno and spvno1. setTelno and setTelnoBody write different
	 * fields, as do setSpvno1 and setSpvno1Body, so one can be set without the other.
	 */
	protected String telnoBody=null;
	protected String spvno1Body=null;
	protected String usbId=null;
	protected UserInfoRequest userInfoRequest = null;
	protected String keyID = null;
	public String getKeyID() {
		return keyID;
	}
	public void setKeyID(String keyid) {
		this.keyID = keyid;
	}
	public UserInfoRequest getUserInfoRequest() {
		return userInfoRequest;
	}

	public void setUserInfoRequest(UserInfoRequest userInfoRequest) {
		this.userInfoRequest = userInfoRequest;
	}
	
	/**
	 * This and the accessors below it read and write inherited fields only, so TxBaseRequest has
	 * to keep those fields visible to subclasses.
	 */
	public String getOrgidt() {
		return orgidt;
	}

	public void setOrgidt(String orgidt) {
		this.orgidt = orgidt;
	}

	public String getChnlid() {
		return chnlid;
	}

	public void setChnlid(String chnlid) {
		this.chnlid = chnlid;
	}

	public String getProorg() {
		return proorg;
	}

	public void setProorg(String proorg) {
		this.proorg = proorg;
	}

	public String getTelno() {
		return telno;
	}

	public void setTelno(String telno) {
		this.telno = telno;
	}

	public String getSpvno1() {
		return spvno1;
	}

	public void setSpvno1(String spvno1) {
		this.spvno1 = spvno1;
	}

	public String getWkstation() {
		return wkstation;
	}

	public void setWkstation(String wkstation) {
		this.wkstation = wkstation;
	}
	
	public String getTelnoBody() {
		return telnoBody;
	}

	public void setTelnoBody(String telnoBody) {
		this.telnoBody = telnoBody;
	}

	public String getSpvno1Body() {
		return spvno1Body;
	}
	
	public String getFlowno() {
		return flowno;
	}

	public void setFlowno(String flowno) {
		this.flowno = flowno;
	}
	
	public void setSpvno1Body(String spvno1Body) {
		this.spvno1Body = spvno1Body;
	}
	
	public String getUsbId() {
		return usbId;
	}
	public void setUsbId(String usbId) {
		this.usbId = usbId;
	}
	
}

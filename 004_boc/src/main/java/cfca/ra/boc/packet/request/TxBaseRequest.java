/*
 * Holds the values shared by every transaction request together with the rendered request text.
 * Each subclass implements process() to build a DOM document from its own fields and ends by
 * calling postProcess. That call pretty-prints the document through XmlUtil and keeps the trimmed
 * result for getRequestPlainText().
 */
package cfca.ra.boc.packet.request;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public abstract class TxBaseRequest {
	protected String txCode;
	protected String branchNo;

	public String getTxCode() {
		return txCode;
	}

	public void setTxCode(String txCode) {
		this.txCode = txCode;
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

	public String getWkstation() {
		return wkstation;
	}

	public void setWkstation(String wkstation) {
		this.wkstation = wkstation;
	}

	public String getFlowno() {
		return flowno;
	}

	public void setFlowno(String flowno) {
		this.flowno = flowno;
	}

	public void setRequestPlainText(String requestPlainText) {
		this.requestPlainText = requestPlainText;
	}

	/**
	 * These start null and change only through the setters; Tx1601Request reads proorg and
	 * branchNo, while chnlid, wkstation, flowno and orgidt are not written into either request
	 * shown.
	 */
	protected String telno = null;
	protected String spvno1 = null;
	protected String orgidt = null;
	protected String chnlid = null;
	protected String proorg = null;
	protected String wkstation = null;
	protected String flowno = null;
	
	/**
	 * Filled by postProcess; setRequestPlainText can overwrite it directly, and the next process()
	 * call replaces it again.
	 */
	protected String requestPlainText;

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

	public String getOrgidt() {
		return orgidt;
	}

	public void setOrgidt(String orgidt) {
		this.orgidt = orgidt;
	}

	public String getBranchNo() {
		return branchNo;
	}

	public void setBranchNo(String branchNo) {
		this.branchNo = branchNo;
	}

	public String getRequestPlainText() {
		return requestPlainText;
	}

	/**
	 * Implementations set txCode, build the document and finish with postProcess so
	 * requestPlainText matches the new request.
	 */
	public abstract void process() throws Exception;

	protected void postProcess(Document document) throws Exception {
		// trim() drops leading and trailing whitespace that the pretty-printer may add around the
		// XML output.
		requestPlainText = XmlUtil.createPrettyFormat(document).trim();
	}
}

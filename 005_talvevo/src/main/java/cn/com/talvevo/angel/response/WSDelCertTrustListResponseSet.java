package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to deleting a certificate trust list (svcid WSdelCTL).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSDelCertTrustListResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private String delCertTrustList; // the status attribute of ctlResult ("true" when deleted)

    public String getDelCertTrustList() {
        return delCertTrustList;
    }

    public void setDelCertTrustList(String delCertTrustList) {
        this.delCertTrustList = delCertTrustList;
    }
}

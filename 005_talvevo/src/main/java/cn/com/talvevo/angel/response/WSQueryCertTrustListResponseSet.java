package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to reading one certificate trust list (svcid WSqueryCTL).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSQueryCertTrustListResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private String queryCertTrustList; // the trust list content (ctlContent)

    public String getQueryCertTrustList() {
        return queryCertTrustList;
    }

    public void setQueryCertTrustList(String queryCertTrustList) {
        this.queryCertTrustList = queryCertTrustList;
    }
}

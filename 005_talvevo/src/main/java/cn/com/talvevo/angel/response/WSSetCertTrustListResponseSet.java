package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to storing a certificate trust list (svcid WSsetCTL).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSSetCertTrustListResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private String ctlResult; // the status attribute of ctlResult ("true" when stored)

    public String getCtlResult() {
        return ctlResult;
    }

    public void setCtlResult(String ctlResult) {
        this.ctlResult = ctlResult;
    }
}

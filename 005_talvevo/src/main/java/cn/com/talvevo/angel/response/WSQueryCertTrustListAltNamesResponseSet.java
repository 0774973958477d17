package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to listing the certificate trust list names (svcid WSqueryCTLAltNames).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSQueryCertTrustListAltNamesResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private byte[] queryCertTrustListAltNames; // the names (ctlAltNames, Base64-decoded)

    public byte[] getQueryCertTrustListAltNames() {
        return queryCertTrustListAltNames;
    }

    public void setQueryCertTrustListAltNames(byte[] queryCertTrustListAltNames) {
        this.queryCertTrustListAltNames = queryCertTrustListAltNames;
    }
}

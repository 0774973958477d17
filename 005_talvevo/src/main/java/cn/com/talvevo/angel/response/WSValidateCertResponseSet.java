package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to certificate validation (svcid WSvalidateCert).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSValidateCertResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private String validateCert; // the validation result code (WSvalidateCertType, Base64-decoded decimal text)

    public String getValidateCert() {
        return validateCert;
    }

    public void setValidateCert(String validateCert) {
        this.validateCert = validateCert;
    }
}

package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to public-key encryption (svcid WSpubKeyEncrypt).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSPubKeyEncryptResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private String pubKeyEncrypt; // the cipher text returned by the server (CipherText)

    public String getPubKeyEncrypt() {
        return pubKeyEncrypt;
    }

    public void setPubKeyEncrypt(String pubKeyEncrypt) {
        this.pubKeyEncrypt = pubKeyEncrypt;
    }
}

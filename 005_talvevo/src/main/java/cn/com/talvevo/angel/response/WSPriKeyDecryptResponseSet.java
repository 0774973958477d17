package cn.com.talvevo.angel.response;

/**
 * Answer of the sign server to private-key decryption (svcid WSpriKeyDecrypt).
 * Filled by ResponseParser: on success the result below, on failure (status="false")
 * the error code and message of WSResponseSet.
 */
public class WSPriKeyDecryptResponseSet extends WSResponseSet {
    private static final long serialVersionUID = 1L;

    private byte[] priKeyDecrypt; // the decrypted data (PlainText, Base64-decoded)

    public byte[] getPriKeyDecrypt() {
        return priKeyDecrypt;
    }

    public void setPriKeyDecrypt(byte[] priKeyDecrypt) {
        this.priKeyDecrypt = priKeyDecrypt;
    }
}

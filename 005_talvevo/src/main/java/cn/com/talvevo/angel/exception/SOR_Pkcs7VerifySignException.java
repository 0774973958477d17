package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when verifying a PKCS#7 signature failed.
 * The message is the error description.
 */
public class SOR_Pkcs7VerifySignException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_Pkcs7VerifySignException(String message) {
        super(message);
    }
}

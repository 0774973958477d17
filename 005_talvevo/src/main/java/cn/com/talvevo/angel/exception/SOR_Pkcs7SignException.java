package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when creating a PKCS#7 signature failed.
 * The message is the error description.
 */
public class SOR_Pkcs7SignException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_Pkcs7SignException(String message) {
        super(message);
    }
}

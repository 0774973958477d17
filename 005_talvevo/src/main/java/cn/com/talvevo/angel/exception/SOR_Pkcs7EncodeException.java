package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when PKCS#7 data could not be encoded or decoded.
 * The message is the error description.
 */
public class SOR_Pkcs7EncodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_Pkcs7EncodeException(String message) {
        super(message);
    }
}

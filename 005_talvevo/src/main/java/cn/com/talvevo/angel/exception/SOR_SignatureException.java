package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a signature operation failed.
 * The message is the error description.
 */
public class SOR_SignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_SignatureException(String message) {
        super(message);
    }
}

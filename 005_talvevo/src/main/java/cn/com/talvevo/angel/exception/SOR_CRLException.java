package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a certificate revocation list check failed.
 * The message is the error description.
 */
public class SOR_CRLException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_CRLException(String message) {
        super(message);
    }
}

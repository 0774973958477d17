package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when certificate information could not be obtained.
 * The message is the error description.
 */
public class SOR_GetCertInfoException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_GetCertInfoException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a signature (or time-stamp) does not verify.
 * The message is the error description.
 */
public class SOR_VerifySignDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_VerifySignDataException(String message) {
        super(message);
    }
}

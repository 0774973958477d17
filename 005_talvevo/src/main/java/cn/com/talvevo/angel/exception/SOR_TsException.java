package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a time-stamp operation failed.
 * The message is the error description.
 */
public class SOR_TsException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_TsException(String message) {
        super(message);
    }
}

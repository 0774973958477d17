package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a required argument is missing.
 * The message is the error description.
 */
public class SOR_NullPointerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_NullPointerException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when generating random data failed.
 * The message is the error description.
 */
public class SOR_RandomNumberException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_RandomNumberException(String message) {
        super(message);
    }
}

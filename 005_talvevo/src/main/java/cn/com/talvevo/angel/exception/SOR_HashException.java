package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when computing a digest failed.
 * The message is the error description.
 */
public class SOR_HashException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_HashException(String message) {
        super(message);
    }
}

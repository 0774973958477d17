package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when an algorithm is not supported.
 * The message is the error description.
 */
public class SOR_NoSuchAlgorithmException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_NoSuchAlgorithmException(String message) {
        super(message);
    }
}

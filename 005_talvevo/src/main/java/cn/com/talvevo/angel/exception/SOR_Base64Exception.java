package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when Base64 encoding or decoding failed.
 * The message is the error description.
 */
public class SOR_Base64Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_Base64Exception(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when the configuration could not be read or parsed.
 * The message is the error description.
 */
public class SOR_JDOMException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_JDOMException(String message) {
        super(message);
    }
}

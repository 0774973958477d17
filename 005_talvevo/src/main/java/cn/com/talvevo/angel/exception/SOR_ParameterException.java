package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when an argument is invalid.
 * The message is the error description.
 */
public class SOR_ParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_ParameterException(String message) {
        super(message);
    }
}

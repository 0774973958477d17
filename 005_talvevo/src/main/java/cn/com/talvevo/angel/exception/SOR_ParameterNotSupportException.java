package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when an argument value is not supported.
 * The message is the error description.
 */
public class SOR_ParameterNotSupportException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_ParameterNotSupportException(String message) {
        super(message);
    }
}

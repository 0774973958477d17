package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when initialising the security engine failed.
 * The message is the error description.
 */
public class SOR_InitException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_InitException(String message) {
        super(message);
    }
}

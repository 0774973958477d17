package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when signing data failed.
 * The message is the error description.
 */
public class SOR_SignDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_SignDataException(String message) {
        super(message);
    }
}

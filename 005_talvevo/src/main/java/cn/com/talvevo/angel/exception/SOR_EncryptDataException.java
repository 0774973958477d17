package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when encrypting data failed.
 * The message is the error description.
 */
public class SOR_EncryptDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_EncryptDataException(String message) {
        super(message);
    }
}

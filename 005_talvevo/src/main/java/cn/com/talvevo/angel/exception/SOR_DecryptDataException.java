package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when decrypting data failed.
 * The message is the error description.
 */
public class SOR_DecryptDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_DecryptDataException(String message) {
        super(message);
    }
}

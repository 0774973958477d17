package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when writing a file failed.
 * The message is the error description.
 */
public class SOR_WriteFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_WriteFileException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when reading a file failed.
 * The message is the error description.
 */
public class SOR_ReadFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_ReadFileException(String message) {
        super(message);
    }
}

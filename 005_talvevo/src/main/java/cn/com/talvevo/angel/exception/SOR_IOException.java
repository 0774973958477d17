package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when reading the configuration failed (I/O).
 * The message is the error description.
 */
public class SOR_IOException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_IOException(String message) {
        super(message);
    }
}

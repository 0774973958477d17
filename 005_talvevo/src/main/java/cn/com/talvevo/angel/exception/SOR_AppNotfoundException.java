package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when the application (configuration file) name is missing or not found.
 * The message is the error description.
 */
public class SOR_AppNotfoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_AppNotfoundException(String message) {
        super(message);
    }
}

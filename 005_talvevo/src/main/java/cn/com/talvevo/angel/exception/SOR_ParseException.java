package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a time-stamp or message could not be parsed.
 * The message is the error description.
 */
public class SOR_ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_ParseException(String message) {
        super(message);
    }
}

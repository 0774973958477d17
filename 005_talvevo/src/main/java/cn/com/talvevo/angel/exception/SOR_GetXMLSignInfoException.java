package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when information could not be read from an XML signature.
 * The message is the error description.
 */
public class SOR_GetXMLSignInfoException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_GetXMLSignInfoException(String message) {
        super(message);
    }
}

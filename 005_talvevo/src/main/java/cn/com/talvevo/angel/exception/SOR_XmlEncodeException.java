package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when XML data could not be encoded or decoded.
 * The message is the error description.
 */
public class SOR_XmlEncodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_XmlEncodeException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when creating an XML signature failed.
 * The message is the error description.
 */
public class SOR_XmlSignException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_XmlSignException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when verifying an XML signature failed.
 * The message is the error description.
 */
public class SOR_XmlVerifySignException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_XmlVerifySignException(String message) {
        super(message);
    }
}

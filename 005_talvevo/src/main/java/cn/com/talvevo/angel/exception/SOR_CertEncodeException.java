package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a certificate could not be encoded or decoded.
 * The message is the error description.
 */
public class SOR_CertEncodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_CertEncodeException(String message) {
        super(message);
    }
}

package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when a certificate is invalid or could not be processed.
 * The message is the error description.
 */
public class SOR_CertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_CertificateException(String message) {
        super(message);
    }
}

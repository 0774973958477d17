package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when the signing key or key store could not be used.
 * The message is the error description.
 */
public class SOR_KeyStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public SOR_KeyStoreException(String message) {
        super(message);
    }
}

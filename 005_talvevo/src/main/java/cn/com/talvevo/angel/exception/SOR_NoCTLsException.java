package cn.com.talvevo.angel.exception;

/**
 * Thrown by the angel security engine (WSSign) when no certificate trust list was found.
 * Carries the server's error code when there is one.
 */
public class SOR_NoCTLsException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public SOR_NoCTLsException(String message) {
        super(message);
        this.code = null;
    }

    /**
     * @param code        error code returned for the request (may be null)
     * @param description its description
     */
    public SOR_NoCTLsException(String code, String description) {
        super(description);
        this.code = code;
    }

    /** The error code, or null if none was given. */
    public String getCode() {
        return code;
    }
}

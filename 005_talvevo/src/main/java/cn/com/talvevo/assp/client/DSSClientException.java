/*
 * Signals client failures as a CSSException. Every constructor but one passes its arguments to the
 * superclass. The Throwable-only constructor keeps the cause in its own field, and toString
 * appends that cause's message.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.css.client.CSSException;

public class DSSClientException extends CSSException {

    private static final long serialVersionUID = 5831859983532106977L;

    private Throwable throwable;

    public DSSClientException() {
        super();
    }

    public DSSClientException(String message) {
        super(message);
    }

    /**
     * The cause goes only into the local field, after the implicit no-argument superclass
     * constructor has run.
     */
    public DSSClientException(Throwable tr) {
        throwable = tr;
    }

    public DSSClientException(String errorCode, String errorDesc) {
        super(errorCode, errorDesc);
    }

    public DSSClientException(String errorCode, String errorClass, String errorDesc) {
        super(errorCode, errorClass, errorDesc);
    }

    public DSSClientException(String errorCode, String errorClass, String errorDesc, String errorSteck) {
        super(errorCode, errorClass, errorDesc, errorSteck);
    }

    public DSSClientException(String message, Throwable tr) {
        super(message, tr);
    }

    public DSSClientException(String errorCode, String errorDesc, Throwable tr) {
        super(errorCode, errorDesc, tr);
    }

    /**
     * For example, a stored cause with message "timeout" yields super.toString() followed by
     * "XXX#timeout". Without a stored cause, the superclass text is returned unchanged.
     */
    public String toString() {
        if (throwable != null) {
            return (new StringBuffer(String.valueOf(super.toString()))).append("XXX#").append(
                    throwable.getMessage()).toString();
        } else {
            return super.toString();
        }
    }
}

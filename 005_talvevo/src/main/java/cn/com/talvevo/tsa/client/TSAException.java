/*
 * Timestamp-client exception that adds no state of its own; every constructor forwards its
 * arguments unchanged to the matching CSSException constructor.
 */
package cn.com.talvevo.tsa.client;

import cn.com.talvevo.assp.css.client.CSSException;

public class TSAException extends CSSException {

	private static final long serialVersionUID = 6310902882006231820L;

	public TSAException() {
	}

	public TSAException(String message) {
		super(message);
	}

	public TSAException(String code, String position) {
		super(code, position);
	}

	public TSAException(String code, String position, String desc) {
		super(code, position, desc);
	}

	public TSAException(String code, String position, String desc, String ste) {
		super(code, position, desc, ste);
	}

	public TSAException(String code, String message, Throwable tr) {
		super(code, message, tr);
	}
}

/*
 * Provides a log whose message methods write nothing; the debug stream methods return the given
 * stream untouched, so callers of those see no logging side effects.
 */
package cn.com.talvevo.assp.client.log;

import java.io.InputStream;
import java.io.OutputStream;

public class Log4jDSSLog extends AbstractDSSLog {

	public void debug(Object message) {

	}

	public void debug(Object message, Throwable t) {

	}

	public InputStream debug(InputStream in) {
		return in;
	}

	public OutputStream debug(OutputStream out) {
		return out;
	}

	public void info(Object message) {

	}

	public void info(Object message, Throwable t) {

	}

	public InputStream info(InputStream in) {
		return null;
	}

	public OutputStream info(OutputStream out) {
		return null;
	}

	public void error(Object message, Throwable t) {
		
	}

	public void error(Object message) {
		
	}

}

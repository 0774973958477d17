/*
 * Writer filter that passes text to the wrapped writer and keeps a copy; toString returns that
 * copy rather than the wrapped writer's text.
 */
package app.report;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class CapturingWriter extends FilterWriter {
	
	private StringWriter captured = new StringWriter();
	protected CapturingWriter(Writer wrapped) {
		super(wrapped);
	}
	@Override
	public void write(int c) throws IOException {
		super.write(c);
		captured.write(c);
	}
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// FilterWriter sends each write form straight to the wrapped writer, so all three are
		// overridden to capture everything.
		super.write(cbuf, off, len);
		captured.write(cbuf, off, len);
	}
	@Override
	public void write(String str, int off, int len) throws IOException {
		super.write(str, off, len);
		captured.write(str, off, len);
	}
	@Override
	public String toString() {
		return captured.toString();
	}
	
}

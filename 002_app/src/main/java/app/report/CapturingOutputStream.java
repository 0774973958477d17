/*
 * Output stream filter that sends every byte to the wrapped stream and also keeps a copy in memory
 * for getCapturedBytes.
 */
package app.report;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CapturingOutputStream extends FilterOutputStream {

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public CapturingOutputStream(OutputStream wrappedStream) {
		super(wrappedStream);
	}
	@Override
	public void write(int byteVal) throws IOException {
		// FilterOutputStream routes array writes through write(int), so this override sees every
		// byte.
		super.write(byteVal);
		buffer.write(byteVal);
	}
	
	public byte[] getCapturedBytes() {
		return buffer.toByteArray();
	}
	
}

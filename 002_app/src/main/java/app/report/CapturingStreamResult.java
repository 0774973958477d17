/*
 * Transformation result that wraps whatever output stream or writer it is given in a capturing
 * filter, so the text a transform writes can be read back with toString.
 */
package app.report;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.stream.StreamResult;

public class CapturingStreamResult extends StreamResult {

	private CapturingOutputStream capturedStream;
	private CapturingWriter capturedWriter;

	public CapturingStreamResult(OutputStream strm) {
		super(strm);
	}

	public CapturingStreamResult(Writer writer) {
		super(writer);
	}

	public void setOutputStream(OutputStream os) {
		// Replaces any earlier wrapper, so text captured by a previously set stream is no longer
		// reported.
		this.capturedStream = new CapturingOutputStream(os);
		super.setOutputStream(this.capturedStream);
	}

	public void setWriter(Writer writer) {
		this.capturedWriter = new CapturingWriter(writer);
		super.setWriter(this.capturedWriter);
	}

	/**
	 * Stream bytes go through XmlEncoding.decodeXml; if that throws UnsupportedEncodingException
	 * they are read with the platform default charset instead. Writer text is appended after.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			if (this.capturedStream != null) {
				sb.append(XmlEncoding.decodeXml(this.capturedStream
						.getCapturedBytes()));
			}
		} catch (UnsupportedEncodingException e3) {
			sb.append(new String(this.capturedStream.getCapturedBytes()));
		}
		if (this.capturedWriter != null) {
			sb.append(this.capturedWriter.toString());
		}
		return sb.toString();
	}

}

/*
 * Streaming helpers shared by request types. Subclasses write XML markup through a UTF-8 writer
 * over the output stream and flush it. They then copy the payload bytes straight into the same
 * stream with writeInputStream and continue with the writer; the flushes keep markup and payload
 * in order. XMLEncapFileInputStream supplies a file already wrapped in a small XML envelope.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.client.util.Enumerator;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.Writer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;

public abstract class AbstractRequestSet implements RequestSet {

	
	/**
	 * Copies srcIn to out without closing srcIn; with doBase64 the bytes are Base64-encoded on the
	 * fly with line length 0, meaning no line breaks.
	 */
	public void writeInputStream(InputStream srcIn, OutputStream out,
			boolean doBase64) throws IOException {

		//总是认为out里有未flush的数据
		out.flush();
		
		// A 1 MiB copy buffer is allocated on each call.
		byte[] b = new byte[1024 * 1024];
		int len = -1;
		
		InputStream in = srcIn;
		
		if(doBase64){
			in = new Base64InputStream(srcIn, true, 0, null);
		}

		while ((len = in.read(b)) != -1) {
			out.write(b, 0, len);
		}
		
		out.flush();
		
	}

	/**
	 * Flushes out first so anything already written comes before the writer's text; closing the
	 * returned writer also closes out.
	 */
	public Writer getWriterFromOutputStream(OutputStream out)
			throws IOException {
		out.flush();
		return new OutputStreamWriter(out, "UTF-8");
	}

	/**
	 * Reads as the XML declaration, then DSign/File/name holding the Base64 of the file name, then
	 * content holding the file Base64-encoded in 64-character lines separated by CRLF, then the
	 * closing tags.
	 */
	public static class XMLEncapFileInputStream extends FilterInputStream {

		private SequenceInputStream in = null;

		protected XMLEncapFileInputStream(File sourceFile) throws IOException {
			super(new FileInputStream(sourceFile));

			Enumerator setOfInput = new Enumerator();

			setOfInput.getSetOfInputStream().add(
					new ByteArrayInputStream(
							"<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>"
									.getBytes()));
			setOfInput.getSetOfInputStream().add(
					new ByteArrayInputStream(
							"\r\n<DSign>\r\n\t<File>\r\n\t\t<name>".getBytes()));
			setOfInput.getSetOfInputStream().add(
					new ByteArrayInputStream(Base64.encodeBase64(sourceFile
							.getName().getBytes())));
			setOfInput.getSetOfInputStream().add(
					new ByteArrayInputStream("</name>\r\n\t\t<content>"
							.getBytes()));

			setOfInput.getSetOfInputStream().add(
					new Base64InputStream(new FileInputStream(sourceFile),
							true, 64, new byte[] { '\r', '\n' }));

			setOfInput.getSetOfInputStream().add(
					new ByteArrayInputStream(
							"</content>\r\n\t</File>\r\n</DSign>".getBytes()));

			in = new SequenceInputStream(setOfInput);
		}

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b) throws IOException {
			return in.read(b);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		/**
		 * Closes the sequence and also the FileInputStream opened by the super constructor.
		 */
		public void close() throws IOException {
			try {
				in.close();
			} finally {
				super.close();
			}
		}
	}

	public abstract void writeIn2OutAsXml(OutputStream out)
			throws CSSException;

	public abstract XMLResponseParser getResponseParser();
}

/*
 * Transport contract used in this order: open, write the request to the output stream, read the
 * reply from the input stream, then close.
 */
package cn.com.talvevo.assp.client.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	public void open() throws IOException;
	
	public void close() throws IOException;
	
	public OutputStream getOutputStream() throws IOException;
	
	public InputStream getInputStream() throws IOException;
	
}

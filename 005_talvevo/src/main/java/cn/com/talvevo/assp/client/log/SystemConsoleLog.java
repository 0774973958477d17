/*
 * Writes log entries to the standard streams. Messages get the base-class prefix and are printed
 * line by line, with level ERROR sent to standard error and every other level to standard output.
 * The stream methods start a fresh line on standard output, print the prefix there, and return a
 * wrapper that echoes each byte read or written to standard output.
 */
package cn.com.talvevo.assp.client.log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.TeeOutputStream;

public class SystemConsoleLog extends AbstractDSSLog {

	private void printMessage2Console(Object message, Throwable e, String logLevel){
		PrintStream print = null;
		// The comparison ignores case and accepts a null level, which goes to standard output.
		if(logLevel != null && logLevel.equalsIgnoreCase("ERROR")){
			print = System.err;
		}else{
			print = System.out;
		}
		try {
			writeTime2Log(print, logLevel);
		} catch (IOException e1) {
		
		}
		// With neither a message nor a throwable the prefix is left without a line end, so the
		// next output continues on that line.
		if(message != null)
			print.println(message.toString());
		if(e != null)
			print.println(e.getMessage());
	}
	
	private InputStream writeInputStream2Console(InputStream in, String logLevel){
		SystemTeeInputStream stream = null;
		try {
			System.out.println();
			writeTime2Log(System.out, logLevel);
			stream = new SystemTeeInputStream(in, System.out, false);
		} catch (IOException e) {
			
		}
		return (stream == null) ? in : stream;
	}
	
	private OutputStream writeOutputStream2Console(OutputStream out, String logLevel){
		SystemTeeOutputStream stream = null;
		try {
			System.out.println();
			writeTime2Log(System.out, logLevel);
			stream = new SystemTeeOutputStream(out, System.out);
		} catch (IOException e) {
			
		}
		return (stream == null) ? out : stream;
	}

	@Override
	public void debug(Object message) {
		printMessage2Console(message, null, "DEBUG");
	}

	@Override
	public void debug(Object message, Throwable e) {
		printMessage2Console(message, e, "DEBUG");
	}

	@Override
	public void info(Object message) {
		printMessage2Console(message, null, "INFO");
	}

	@Override
	public void info(Object message, Throwable e) {
		printMessage2Console(message, e, "INFO");
	}
	
	@Override
	public void error(Object message) {
		printMessage2Console(message, null, "ERROR");
	}
	
	@Override
	public void error(Object message, Throwable e) {
		printMessage2Console(message, e, "ERROR");	
	}

	@Override
	public InputStream debug(InputStream in) {
		return writeInputStream2Console(in, "DEBUG");
	}

	@Override
	public OutputStream debug(OutputStream out) {
		return writeOutputStream2Console(out, "DEBUG");
	}

	@Override
	public InputStream info(InputStream in) {
		return writeInputStream2Console(in, "INFO");
	}

	@Override
	public OutputStream info(OutputStream out) {
		return writeOutputStream2Console(out, "INFO");
	}
	
	class SystemTeeInputStream extends TeeInputStream {

		public SystemTeeInputStream(InputStream input, OutputStream branch) {
			super(input, branch);
		}
		
		public SystemTeeInputStream(InputStream input, OutputStream branch, boolean closeBranch) {
			super(input, branch, closeBranch);
		}
		/**
		 * Closing does nothing, so neither System.out nor the caller's stream is closed through
		 * the wrapper; the caller must close its original stream itself.
		 */
		@Override
		public void close() throws IOException {
			//不关闭任何流。
		}
	}
	
	class SystemTeeOutputStream extends TeeOutputStream {

		public SystemTeeOutputStream(OutputStream out, OutputStream branch) {
			super(out, branch);
		}
		
		/**
		 * Same rule as the input wrapper: the caller's output stream and System.out stay open
		 * after close.
		 */
		@Override
		public void close() throws IOException {
			//不关闭任何流。
		}
	}

}

/*
 * Appends log entries to a file. Message methods open the file in append mode, write the
 * base-class prefix and the text, and close it again each time. Stream methods instead return a
 * tee that copies every byte read or written into the file, and the file stays open until that tee
 * is closed.
 */
package cn.com.talvevo.assp.client.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.TeeOutputStream;

public class FileDSSLog extends AbstractDSSLog {
	private File logFile;
	
	protected FileDSSLog(){
		this(null);
	}
	
	public FileDSSLog(File logFile) {
		this.logFile = logFile;
		try {	
			// A null argument yields a new temporary file in the default temporary directory, and
			// a directory argument yields one inside that directory; a plain file path is used as
			// given.
			if (this.logFile == null) {
				this.logFile = File.createTempFile("jit.dss.vstk.", ".log");
			} else if (this.logFile.isDirectory()) {
				this.logFile = File.createTempFile("jit.dss.vstk.", ".log", this.logFile);
			}
		} catch (IOException e) {
			 		
		}
	}

	private void formatLogFile(OutputStream out, String logLevel) throws IOException {
		// An empty file gets no leading line break, so the first entry starts at the top and every
		// later entry starts after a CRLF.
		if(logFile.length() == 0){
			writeTime2Log(out, logLevel);
		}else{
			out.write("\r\n".getBytes());
			out.flush();
			writeTime2Log(out, logLevel);
		}
	}
	
	private void writeMessage2LogFile(Object message, Throwable e, String logLevel){
		OutputStream fout = null;
		try {
			fout = new FileOutputStream(logFile,true);
			formatLogFile(fout, logLevel);
			if(message != null)
				fout.write(message.toString().getBytes("UTF-8"));
			if(e != null)
				fout.write(String.valueOf(((Throwable)e).getMessage()).getBytes("UTF-8"));
			fout.flush();
		} catch (IOException e1) {
			
		} finally{		
			if(fout != null){
				try {
					fout.close();
				} catch (IOException e1) {			
				}
			}
		}
	}
	
	private InputStream writeInputStream2LogFile(InputStream in, String logLevel){
		TeeInputStream stream = null;
		try {
			OutputStream out = new FileOutputStream(logFile,true);
			formatLogFile(out, logLevel);
			stream = new TeeInputStream(in, out, true);
		} catch (IOException e) {
			
		}
		// If opening or prefixing the file fails, the caller's stream comes back unwrapped and
		// nothing is logged.
		return (stream == null) ? in : stream;
	}
	
	private OutputStream writeOutputStream2LogFile(OutputStream out, String logLevel){	
		TeeOutputStream stream = null;
		try {
			OutputStream fout = new FileOutputStream(logFile, true);
			formatLogFile(fout, logLevel);
			stream = new TeeOutputStream(out, fout);
		} catch (IOException e) {
		
		}
		return (stream == null) ? out : stream;
	}
	
	public void debug(Object message) {
		writeMessage2LogFile(message, null, "DEBUG");
	}

	public void debug(Object message, Throwable t) {
		writeMessage2LogFile(message, t, "DEBUG");
	}

	public void info(Object message) {
		writeMessage2LogFile(message, null, "INFO");
	}

	public void info(Object message, Throwable t) {
		writeMessage2LogFile(message, t, "INFO");
	}
	
	public void error(Object message) {
		writeMessage2LogFile(message, null, "ERROR");
	}
	
	public void error(Object message, Throwable t) {
		writeMessage2LogFile(message, t, "ERROR");	
	}

	public InputStream debug(InputStream in) {
		return writeInputStream2LogFile(in, "DEBUG");
	}

	public OutputStream debug(OutputStream out) {
		return writeOutputStream2LogFile(out, "DEBUG");
	}

	public InputStream info(InputStream in) {
		return writeInputStream2LogFile(in, "INFO");
	}

	public OutputStream info(OutputStream out) {
		return writeOutputStream2LogFile(out, "INFO");
	}
}

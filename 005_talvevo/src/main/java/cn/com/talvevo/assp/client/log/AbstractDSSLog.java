/*
 * Shared base for the log classes: it copies the print-log setting from the shared configuration
 * at construction, and its prefix writer is what the file and console logs call before each entry.
 */
package cn.com.talvevo.assp.client.log;

import cn.com.talvevo.assp.css.client.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractDSSLog implements DSSLog {
	private boolean printLog;
	private boolean debug;
	private boolean info;
	private boolean error;

	public AbstractDSSLog(){
		Config config = Config.getInstance();
		printLog = config.isPrintLog();
	}
	
	public boolean isPrintLog() {
		return printLog;
	}

	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	/**
	 * Writes a "[time level] " prefix to the given stream.
	 */
	protected void writeTime2Log(OutputStream out,String logLevel) throws IOException {
		// A new formatter on each call means no SimpleDateFormat, which keeps mutable state, is
		// shared between calls.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		String currentDate = df.format(new Date());
		// The prefix is UTF-8 encoded and flushed first; for level ERROR it ends in ' ERROR] '.
		out.write(new StringBuffer("[").append(currentDate).append(" ").append(logLevel).append("] ").toString().getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @return the info
	 */
	public boolean isInfo() {
		return info;
	}

	/**
	 * @return the error
	 */
	public boolean isError() {
		return error;
	}
}

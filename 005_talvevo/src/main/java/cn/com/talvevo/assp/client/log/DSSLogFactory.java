/*
 * Chooses a log implementation from configuration: one lazily created factory reads the target and
 * file path once, and every getDSSLog call returns a new log.
 */
package cn.com.talvevo.assp.client.log;

import cn.com.talvevo.assp.css.client.Config;

import java.io.File;

public class DSSLogFactory {
	private String logTarget = "console";
	private String logFilePath;
	private static DSSLogFactory factory;
	
	protected DSSLogFactory() {
		Config config = Config.getInstance();
		logTarget = config.getLogTarget();
		logFilePath = config.getLogFilePath();
	}
	
	public static DSSLogFactory newInstance(){
		if(factory == null){
			factory = new DSSLogFactory();
		}
		return factory;
	}
	
	public DSSLog getDSSLog(){
		// A null or blank target gives the console log, as does any unknown value; 'file' and
		// 'log4j' match ignoring case.
		if(logTarget == null || logTarget.trim().length() == 0){
			return new SystemConsoleLog();
		}
		if(logTarget.equalsIgnoreCase("file")){
			return new FileDSSLog(new File(logFilePath));
		}else if(logTarget.equalsIgnoreCase("log4j")){
			return new Log4jDSSLog();
		}else
			return new SystemConsoleLog();
	}

	
}

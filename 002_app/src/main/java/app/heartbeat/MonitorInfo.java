/*
 * Lazily created singleton that finds the classes directory holding its own compiled class and
 * derives from it the monitor-info properties file path, whose name comes from the monitorinfo key
 * of the default ConfigLoader. It then loads that file. SyncMonitorTask reads the file path and
 * base directory from it. If the path of the class contains no /classes/, all three fields stay
 * null.
 */
package app.heartbeat;

import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;

/**
 * MonitorInfo
 * 监控信息
 */
public class MonitorInfo {
    private String monitorInfoFile;
    private String baseDir;
    private ConfigLoader config;
    private Log log = LogFactory.getLog(MonitorInfo.class);
    
    private static MonitorInfo instance;
    
    private MonitorInfo() {
        log.debug("构造 monitorinfo 实例------->");
    	
        String spliter = "/classes/";
        Class c = MonitorInfo.class;
        String pkgName = c.getPackage().getName();
        // Strips the package prefix, e.g. app.heartbeat.MonitorInfo becomes MonitorInfo.class, so
        // the resource is looked up next to this class.
        String path = c.getName().substring(pkgName.length() + 1) + ".class";
        URL url = c.getResource(path);
        try {
            // The scheme-specific part is percent-decoded, e.g. %20 becomes a space; getFile keeps
            // the encoded form and is only the fallback.
            path = url.toURI().getSchemeSpecificPart();
        } catch (URISyntaxException e) {
            path = url.getFile();
        }
        // The first /classes/ is used: for /opt/x/classes/app/heartbeat/MonitorInfo.class basePath
        // is /opt/x and baseDir /opt/x/classes/.
        int pos = path.indexOf(spliter);
        if (pos != -1) {
            String basePath = path.substring(0, pos);
            String monitorInfoName = ConfigLoader.getDefault().getString2("monitorinfo");
            monitorInfoFile = basePath + spliter+monitorInfoName;
            baseDir = basePath + spliter;
            config = ConfigLoader.forFile(monitorInfoFile);
            return;
        }
        // The constructor returns with null fields, so callers of the getters receive null.
        System.out.println(spliter + " not found!");
        log.error("/classes/目录未找到.....");
    }
    
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public synchronized static MonitorInfo getInstance() {
		if (MonitorInfo.instance == null) {
			instance = new MonitorInfo();
		}
		return instance;
	}

	public String getMonitorInfoFile() {
		return monitorInfoFile;
	}

	public void setConfig(ConfigLoader config) {
		this.config = config;
	}

	public ConfigLoader getConfig() {
		return config;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
}

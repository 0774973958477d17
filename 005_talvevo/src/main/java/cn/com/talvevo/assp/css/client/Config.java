/*
 * Loads client settings from a properties file into one process-wide instance and exposes them
 * through getters and setters. loadConfig finds the file in this order: the given path, a default
 * file in the working directory, then a classpath resource. It loads the file into one shared
 * Properties object and copies each key into a typed field, with defaults for timeouts and package
 * size. Setters change only the fields, and putConfigValues2Properties writes non-null field
 * values back into that Properties object. Apart from getInstance, no method is synchronized.
 */
package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.util.UtilTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 配置管理类
 * </p>
 * <p>
 * 加载、管理和维护客户端配置信息
 * </p>
 * 
 */
public class Config {

	/**
	 * Records URL parse failures and file errors, the latter before they are rethrown as
	 * CSSException.
	 */
	private static final Log LOGGER = LogFactory.getLog(Config.class);

	/** 配置文件中的属性 **/
	private Properties configFileProp = null;

	/** 服务器地址 **/
	private String serverURLStr = "";

	/** 摘要算法 **/
	private String digestAlg = "";

	/** 应用ID **/
	private String appID = "";

	/** 是否返回证书基本信息 **/
	private boolean isRtnCertBaseInfo = false;

	/** 证书基本信息 **/
	private String certBaseInfo = "";

	/**
	 * Read from TSACertBaseInfo, but unlike most string fields it is not written back by
	 * putConfigValues2Properties.
	 */
	private String tsaCertBaseInfo = "";
	
	/** 证书扩展信息 **/
	private String certExtendInfo = "";

	private String baseInfo = "";

	/** 构造签名摘要数据的分块大小 **/
	private long localeDigestSize = 0;

	/** 进行消息压缩传输数据的分块大小 **/
	private long msgCompTranseSize = 0;

	/** 数据量超过时进行消息压缩传输 **/
	private long overSizeForCompose = 3;

	/** 明文支持的最大字节数 **/
	private long plainLimiteSize = 0;

	/** 通讯安全证书所在路径 **/
	private String commCertPath = null;

	/** 服务器地址 **/
	private URL serverUrl = null;

	/** 服务器的服务消息的封装格式  **/
	private int sendMsgFormat = 0;
	
	/** 是否在服务端进行摘要动作 **/
	private int hashActionPosition = 0;
	
	/** 配置文件名 **/
	private String configFile = "";
	
	/**
	 * Kept as a string. loadConfig sets "10000" when the key is absent; before any load the value
	 * is null.
	 */
	private String timeout = null;
	
	/** 默认配置文件 如果找不到配置文件，则用默认配置**/
	private String defaultConfigFile = "./cssconfig.properties";
	
	/** 是否已经loadConfig方法 **/
	private boolean isLoadedConfig = false;
	
	/** 是否成功执行了loadConfig方法 **/
	private boolean isSuccessLoadConfig = false;
	
	/** 是否开启打印日志 **/
	private boolean printLog = false;

	/** 打印日志类型 value=file或console **/
	private String logTarget;
	
	/** 日志所打印的文件目录 **/
	private String logFilePath;
	
	/**
	 * Taken from FileSystemCharSet in the file, while systemCharSet below comes from the JVM's
	 * file.encoding property instead.
	 */
	private String fileSystemCharSet;
	
	private String systemCharSet;
	
	/** 证书别名 */
	private String certAlias = "";


	/** 是否兼容 **/
	private boolean compatible = false;
	
	/** 加密算法 **/
	private String encAlg;
	
	private String tsaType;
	
	private String p1VerifyCertId;
	
	private String dssClientImpl;
	
	/**
	 * Any value set here is overwritten by the next loadConfig, which always reads p1VerifyCertId
	 * from the file.
	 */
	public void setP1VerifyCertId(String verifyCertId) {
		p1VerifyCertId = verifyCertId;
	}

	private String envelopType;
	
	/**
	 * loadConfig passes 1024 as the default argument to the conversion; before any load the value
	 * is 0.
	 */
	private int packageSize;
	
	/**
	 * Like timeout, it becomes "10000" when the key is absent from the file.
	 */
	private String connectTimeOut;
	
	private static Config config = null;

	/**
	 * Private, so instances come only from getInstance. It starts with an empty Properties object
	 * that every later load adds to.
	 */
	private Config() {
		configFileProp = new Properties();
	}

	/**
	 * 获取配置类单例
	 */
	public static Config getInstance() {
		// Locks on the class so that two threads calling at first use cannot create two instances.
		// Every call takes the lock, even after the instance exists.
		synchronized (Config.class) {
			if (config == null)
				config = new Config();
			return config;
		}
	}

	/**
	 * 读取配置文件，并完成属性赋值
	 * @param filePath 配置文件所在路径
	 * @param isReload 是否重新加载
	 * @exception CSSException 配置文件异常，具体异常信息参看 {@link CSSException}
	 */
	public void loadConfig(String filePath, boolean isReload)
			throws CSSException {
        // Combined with the "." separator to form the position string passed to CSSException.
        final String METHOD_NAME = "loadConfig(String filePath,boolean isReload)";
		File configfile = null;
		configfile = new File(filePath);
		// Records the requested path even when a fallback file or resource is what actually gets
		// loaded.
		this.configFile = filePath;
		InputStream is = null;
		try {

			// The given path is used only if it exists and is not a directory; otherwise the
			// fallbacks below apply.
			if (configfile != null && configfile.exists()
					&& !configfile.isDirectory()) {
				is = new FileInputStream(configfile);
			}else{//未找到目标配置文件，则采用默认模板文件
				// Relative to the JVM working directory, so the result depends on where the
				// process was started.
				configfile = new File(defaultConfigFile);
				// If the default file is also missing, the original path is tried as a classpath
				// resource. The lookup is relative to this class's package unless the path begins
				// with "/", and it can find resources inside jars.
				if(configfile ==null || ! configfile.exists() || configfile.isDirectory()){//默认配置文件也不存在
					is = getClass().getResourceAsStream(filePath);//采用具体类的相对路径方式,当前方式可搜索到jar包内的classpath内资源文件
				}else{
					is = new FileInputStream(configfile);
				}
				// Only the classpath lookup can give null here, and that becomes error -10700006.
				// CSSException is not an IOException, so it passes the catch blocks while finally
				// still runs.
				if(is == null){
					throw new CSSException("-10700006", CSSConstant.CLASS_METHOD_SEPARATOR + METHOD_NAME , "未找到指定配置文件！");
				}
			}
			
			// load adds to the existing Properties. Keys from an earlier load that are absent now
			// stay in configFileProp, even though the fields below are reassigned.
			configFileProp.load(is);
			// Each field is assigned directly, so a missing key sets a string field to null and
			// overwrites any value given earlier through a setter.
			serverURLStr = configFileProp.getProperty("ServerURL");
			digestAlg = configFileProp.getProperty("DigestAlg");
			appID = configFileProp.getProperty("AppID");
			certBaseInfo = configFileProp.getProperty("CertBaseInfo");
			tsaCertBaseInfo = configFileProp.getProperty("TSACertBaseInfo");
			certExtendInfo = configFileProp.getProperty("CertExtendInfo");
			certAlias = configFileProp.getProperty("CertAlias");
			baseInfo = configFileProp.getProperty("BaseInfo");
			sendMsgFormat = UtilTool.convertStr2Int(configFileProp.getProperty("SendMsgFormat"), 0);
			hashActionPosition = UtilTool.convertStr2Int(configFileProp.getProperty("HashActionPosition"), 0);
			
			// Boolean.valueOf is true only for "true" in any letter case; a missing or different
			// value gives false.
			printLog = Boolean.valueOf(configFileProp.getProperty("PrintLog"));
			logTarget = configFileProp.getProperty("logTarget");
			logFilePath = configFileProp.getProperty("logFilePath");
			localeDigestSize = UtilTool.convertStr2Long(configFileProp. getProperty("LocaleDigestSize"), 0);
			msgCompTranseSize = UtilTool.convertStr2Long(configFileProp. getProperty("MessageCompTranseSize"), 0);
			// Passes the field's current value as the default, 3 on the first load, where the
			// other sizes pass 0.
			overSizeForCompose = UtilTool.convertStr2Long(configFileProp. getProperty("OverSizeForCompose"), overSizeForCompose);
			plainLimiteSize = UtilTool.convertStr2Long(configFileProp. getProperty("PlainLimiteSize"), 0);
			// Only stored here; unlike setCommCertPath, loading does not set the trustStore system
			// property.
			commCertPath = configFileProp.getProperty("CommCertPath");
			isRtnCertBaseInfo = Boolean.valueOf(configFileProp.getProperty("IsRtnCertBaseInfo"));
			compatible = Boolean.valueOf(configFileProp.getProperty("Compatible"));
			encAlg = configFileProp.getProperty("EncAlg");
			tsaType = configFileProp.getProperty("TSAType");
			p1VerifyCertId = configFileProp.getProperty("p1VerifyCertId");
			dssClientImpl = configFileProp.getProperty("dss.client.class");
			envelopType = configFileProp.getProperty("envelopType");
			Properties props = System.getProperties();
			systemCharSet = props.getProperty("file.encoding");
			fileSystemCharSet = configFileProp.getProperty("FileSystemCharSet");
			packageSize = UtilTool.convertStr2Int(configFileProp. getProperty("packageSize"),1024);
			// A key that is present with an empty value stays an empty string and is not replaced
			// by "10000".
			timeout = (configFileProp.getProperty("timeout") == null ? "10000" : configFileProp.getProperty("timeout"));
			//添加连接超时控制
			connectTimeOut = (configFileProp.getProperty("connectTimeOut") == null ? "10000" : configFileProp.getProperty("connectTimeOut"));
			try {
				// A missing or malformed ServerURL is logged and not rethrown. serverUrl then
				// keeps its previous value, which is null on the first load.
				serverUrl = new URL(serverURLStr);
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		catch (FileNotFoundException e) {
			// FileInputStream raises this when an existing file cannot be opened for reading; it
			// maps to error -10700006.
			LOGGER.error("errorCode: -10700006, errorMessage: 未找到指定配置文件！", e);
			throw new CSSException("-10700006", CSSConstant.CLASS_METHOD_SEPARATOR + METHOD_NAME , "未找到指定配置文件！");
		}
		catch (IOException e) {
			// Any other read failure, such as one from Properties.load, maps to error -10700007.
			LOGGER.error("errorCode: -10700007, errorMessage: 读取指定配置文件出现IO错误！", e);
			throw new CSSException("-10700007", CSSConstant.CLASS_METHOD_SEPARATOR + METHOD_NAME , "读取指定配置文件出现IO错误！");
		} finally {
			// Closes whichever stream was opened, on success and on every error path. A failure
			// while closing is ignored.
			try {
				if(is != null) {
					is.close();
				}
			} catch (IOException ex) {
				//关闭失败时忽略
			}
		}
	}

	/**
	 * 将当前配置信息写入配置属性中（DSSClientFactory 每次建客户端时调用）
	 */
	public void putConfigValues2Properties() {
		//将配置信息当前状态的值记入配置属性（含set方法设置的值；未设置的值不记入）
		put("ServerURL", this.getServerURLStr());
		// Only these keys are written back. Sizes, timeouts, SendMsgFormat, CommCertPath, the TSA
		// certificate info and the other omitted keys keep whatever the last load put into
		// configFileProp.
		put("DigestAlg", this.getDigestAlg());
		put("AppID", this.getAppID());
		put("CertBaseInfo", this.getCertBaseInfo());
		put("CertExtendInfo", this.getCertExtendInfo());
		put("CertAlias",this.getCertAlias());
		
		put("BaseInfo", this.getBaseInfo());
		// Numbers and booleans are never null, so these keys are always written; for example, a
		// HashActionPosition of 0 becomes "0".
		put("HashActionPosition", Integer.toString(this.getHashActionPosition()));
		
		put("PrintLog", Boolean.toString(this.isPrintLog()));
		put("logTarget", this.getLogTarget());
		put("logFilePath", this.getLogFilePath());
		put("Compatible", Boolean.toString(this.isCompatible()));
		put("EncAlg", this.getEncAlg());
		put("TSAType", this.getTsaType());
		put("p1VerifyCertId", this.getP1VerifyCertId());
		put("dss.client.class", this.getDssClientImpl());
	}

	/**
	 * Null is skipped because Properties, being a Hashtable, throws NullPointerException on a null
	 * value.
	 */
	private void put(String key, String value) {
		if (value != null) {
			this.configFileProp.put(key, value);
		}
	}

	/**
	 * 设置服务器地址
	 * 
	 * @param urlstr
	 *            服务器地址
	 */
	public void setServerURLStr(String urlstr) {
		// The string is stored before parsing. After a malformed URL, serverURLStr holds the new
		// text while serverUrl keeps the old URL.
		this.serverURLStr = urlstr;
		try {
			serverUrl = new URL(serverURLStr);
		}
		catch (MalformedURLException ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	/**
	 * 获取服务器地址
	 * 
	 * @return String 服务器地址
	 */
	public String getServerURLStr() {
		return serverURLStr;
	}

	/**
	 * 获取服务器地址URL
	 * 
	 * @return URL 服务器地址
	 */
	public URL getServerUrl() {
		return serverUrl;
	}

	/**
	 * 设置通讯证书路径
	 * 
	 * @param certPathStr
	 *            通讯证书路径
	 */
	public void setCommCertPath(String certPathStr) {
		if (certPathStr != null && certPathStr.trim().length() > 0) {
				// Sets the JVM-wide trust store used by default SSL connections. A null or blank
				// path leaves any existing property untouched, while the field still takes the new
				// value.
				System.setProperty("javax.net.ssl.trustStore", certPathStr);
		}
		this.commCertPath = certPathStr;
	}

	/**
	 * 获取通讯证书路径
	 * 
	 * @return String 通讯证书路径
	 */
	public String getCertPath() {
		// Returns the value from setCommCertPath or from the CommCertPath key.
		return commCertPath;
	}

	/**
	 * 获取应用ID
	 * 
	 * @return String 应用ID
	 */
	public String getAppID() {
		return appID;
	}

	/**
	 * 设置应用ID
	 * 
	 * @param appID
	 *            应用ID
	 */
	public void setAppID(String appID) {
		this.appID = appID;
	}

	/**
	 * 获取客户端证书别名
	 * @return String 客户端证书别名
	 */
	public String getCertAlias(){
		return this.certAlias;
	}
	
	/**
	 * 设置客户端证书别名
	 * @param certAlias  客户端证书别名
	 */
	public void setCertAlias(final String certAlias){
		this.certAlias = certAlias;
	}
	/**
	 * 获取基本信息
	 * 
	 * @return String 基本信息
	 */
	public String getBaseInfo() {
		return baseInfo;
	}

	/**
	 * 设置基本信息
	 * 
	 * @param baseInfo
	 *            基本信息
	 */
	public void setBaseInfo(String baseInfo) {
		this.baseInfo = baseInfo;
	}


	/**
	 * 获取证书信息选项
	 * 
	 * @return String 证书信息选项
	 */
	public String getCertBaseInfo() {
		return certBaseInfo;
	}

	/**
	 * 设置证书信息选项
	 * 
	 * @param certBaseInfo
	 *            证书信息选项
	 */
	public void setCertBaseInfo(String certBaseInfo) {
		this.certBaseInfo = certBaseInfo;
	}

	/**
	 * 获取证书扩展项设置
	 * 
	 * @return String 证书扩展项设置
	 */
	public String getCertExtendInfo() {
		return certExtendInfo;
	}

	/**
	 * 证书扩展项设置
	 * 
	 * @param certExtendInfo
	 *            证书扩展项设置
	 */
	public void setCertExtendInfo(String certExtendInfo) {
		this.certExtendInfo = certExtendInfo;
	}

	/**
	 * 获取摘要算法
	 * 
	 * @return String 摘要算法
	 */
	public String getDigestAlg() {
		return digestAlg;
	}

	/**
	 * 设置摘要算法
	 * 
	 * @param digestAlg
	 *            摘要算法
	 */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * 获取本地摘要时，分块处理文件大小
	 * 
	 * @return long 本地摘要时，分块处理文件大小
	 */
	public long getLocaleDigest() {
		// No setter exists for localeDigestSize, so only loadConfig changes it.
		return localeDigestSize;
	}

	/**
	 * 获取溢出压缩位
	 * 
	 * @return long 溢出压缩位
	 */
	public long getOverSizeForCompose() {
		return overSizeForCompose;
	}

	/**
	 * 获取服务消息的封装格式
	 * @return int 服务消息的封装格式
	 */
	public int getSendMsgFormat() {
		return sendMsgFormat;
	}
	
	public void setSendMsgFormat(int sendMsgFormat) {
		this.sendMsgFormat = sendMsgFormat;
	}

	/**
	 * 获取是否在服务端进行摘要动作
	 * @return hashActionPosition 是否在服务端进行摘要动作
	 */
	public int getHashActionPosition() {
		return hashActionPosition;
	}
	
    /**
     * 设置是否在服务端进行摘要动作 
     * @param hashActionPosition 是否在服务端进行摘要动作
     */
	public void setHashActionPosition(int hashActionPosition) {
		this.hashActionPosition = hashActionPosition;
	}

	/**
	 * 获取压缩传输数据分块大小
	 * @return long 压缩传输数据分块大小
	 */
	public long getMsgCompTranseSize() {
		return msgCompTranseSize;
	}

	/**
	 * 设置压缩传输数据分块大小
	 * @param msgCompTranseSize 待设置的压缩传输数据分块大小
	 */
	public void setMsgCompTranseSize(long msgCompTranseSize) {
		this.msgCompTranseSize = msgCompTranseSize;
	}

	/**
	 * 设置溢出压缩位
	 * 
	 * @param overSizeForCompose
	 *            溢出压缩位
	 */
	public void setOverSizeForCompose(long overSizeForCompose) {
		this.overSizeForCompose = overSizeForCompose;
	}

	/**
	 * 获取是否开启打印日志开关
	 * @return boolean 是否开启打印日志
	 */
	public boolean isPrintLog() {
		return printLog;
	}

	/**
	 * 开启/关闭打印日志开关
	 * @param printLog 是否开启打印日志
	 */
	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	/**
	 * 获取打印日志的方式
	 * @return logTarget 打印日志的方式
	 */
	public String getLogTarget() {
		return logTarget;
	}

	/**
	 * 设置打印日志的方式
	 * @param logTarget 打印日志的方式
	 */
	public void setLogTarget(String logTarget) {
		this.logTarget = logTarget;
	}

	/**
	 * 获取打印日志的路径
	 * @return logFilePath 打印日志的路径
	 */
	public String getLogFilePath() {
		return logFilePath;
	}

	/**
	 * 设置打印日志的路径
	 * @param logFilePath 打印日志的路径
	 */
	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	}

	/**
	 * 获取是否兼容
	 * @return compatible 是否兼容
	 */
	public boolean isCompatible() {
		return compatible;
	}

	/**
	 * 设置是否兼容
	 * @param compatible 是否兼容
	 */
	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}
	
	/**
	 * 获取属性配置文件
	 * @return  属性配置文件
	 */
    public Properties getConfigFileProp() {
        // Returns the live object, so changes made by callers affect later loads and write-backs.
        return configFileProp;
    }
    
    /**
     * 设置属性配置文件
     * @param configFileProp 配置文件
     */
    public void setConfigFileProp(Properties configFileProp) {
        // The next loadConfig and putConfigValues2Properties work on the new object. Passing null
        // makes both throw NullPointerException.
        this.configFileProp = configFileProp;
    }
    
    /**
     * 设置加密算法
     * @param encAlg 加密算法
     */
	public void setEncAlg(String encAlg) {
		this.encAlg = encAlg;
	}
	/**
	 * 获取加密算法
	 * @return 加密算法
	 */
	public String getEncAlg() {
		return encAlg;
	}

	public String getTsaType() {
		return tsaType;
	}

	public void setTsaType(String tsaType) {
		this.tsaType = tsaType;
	}

	public String getP1VerifyCertId() {
		return p1VerifyCertId;
	}
	
	public String getDssClientImpl() {
		return dssClientImpl;
	}

	public void setDssClientImpl(String dssClientImpl) {
		this.dssClientImpl = dssClientImpl;
	}
	
	public String getEnvelopType() {
		return envelopType;
	}

	public void setEnvelopType(String envelopType) {
		this.envelopType = envelopType;
	}
	
	public int getPackageSize() {
		return packageSize;
	}
	
	public void setPackageSize(int packagesize) {
		this.packageSize = packagesize;
	}
	public String getFileSystemCharSet() {
		return fileSystemCharSet;
	}

	public void setFileSystemCharSet(String fileSystemCharSet) {
		this.fileSystemCharSet = fileSystemCharSet;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}
	public String getSystemCharSet() {
		return systemCharSet;
	}

	public void setSystemCharSet(String systemCharSet) {
		this.systemCharSet = systemCharSet;
	}
	public String getTsaCertBaseInfo() {
		return tsaCertBaseInfo;
	}

	public void setTsaCertBaseInfo(String tsaCertBaseInfo) {
		this.tsaCertBaseInfo = tsaCertBaseInfo;
	}

	/**  
	 * <p>Description:获取连接超时时间 <p>   
	 * @return 连接超时时间
	  */
	public String getConnectTimeOut() {
		return connectTimeOut;
	}

	/**  
	 * <p>Description:设置连接超时时间 <p>   
	 * @param connectTimeOut 连接超时时间
	  */
	public void setConnectTimeOut(final String connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	/**
	 * Loads a configuration file from a fixed path and prints the TSA certificate info read from
	 * it. A CSSException is caught and dropped.
	 */
	public static void main(String[] args) {
		Config config = Config.getInstance();
		try {
			config.loadConfig("D:/Workspaces/SignServerAPI/src/test/resources/files/cssconfig.properties",false);
			// Reads the private field directly, which is allowed inside the same class.
			System.out.println(Config.getInstance().tsaCertBaseInfo);
		} catch (CSSException e) {
		}
	}
}

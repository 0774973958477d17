/*
 * Process-wide holder of client settings: getInstance lazily creates one shared instance,
 * loadConfig fills its fields from a properties file, and the setters override single values
 * afterwards. loadConfig also keeps the loaded Properties object. putConfigValues2Properties works
 * the other way, copying field values into that object only while it is empty, so values loaded
 * from a file are never overwritten. The server address is kept both as text and as a parsed URL;
 * only loadConfig and setServerURL update the URL object, which WSClinet reads when sending.
 */
package cn.com.talvevo.angel.client;

import cn.com.talvevo.angel.exception.SOR_IOException;
import cn.com.talvevo.angel.exception.SOR_JDOMException;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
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

public class WSConfig {
	/**
	 * Logger对象，日志打印
	 */
	private static final Log LOGGER = LogFactory.getLog(WSConfig.class);

	/*
	 * 配置文件属性
	 */
	private Properties configFileProp = null;
	/**
	 * These start as empty strings, but loadConfig reassigns each one with getProperty's result,
	 * which is null when the key is missing.
	 */
	private String serverURLStr = "";
	private String digestAlg = "";
	private String appID = "";
	/** 是否返回证书基本信息，默认为否 */
	private boolean isRtnCertBaseInfo = false;
	private String certBaseInfo = "";
	private String certExtendInfo = "";
	private String baseInfo = "";
	/** 本地摘要大小 */
	private long localeDigestSize = 0;
	/** 设置压缩传输 */
	private long msgCompTranseSize = 0;
	/** 请求发送的数据最大值 */
	private long overSizeForCompose = 3;
	/** 原文大小限制 */
	private long plainLimiteSize = 0;
	/** SSL信任证书路径 */
	private String commCertPath = null;
	/**
	 * The parsed form of serverURLStr. It keeps its previous value, null at first, when the text
	 * cannot be parsed, because the exception is only logged.
	 */
	private URL serverUrl = null;

	private int sendMsgFormat = 0;
	private int hashActionPosition = 0;
	private String configFile = "";
	/**
	 * Kept as text; loadConfig stores "10000" when the key is absent, and it is null before
	 * loadConfig or setTimeout runs.
	 */
	private String timeout = null;
	/**
	 * The second place loadConfig looks when the given path is not a regular file. It is relative,
	 * so it resolves against the JVM working directory.
	 */
	private String defaultConfigFile = "./cssconfig.properties";
	private boolean isLoadedConfig = false;
	private boolean isSuccessLoadConfig = false;
	private boolean printLog = false;
	private String logTarget;
	private String logFilePath;
	private String fileSystemCharSet;
	private String systemCharSet;
	private String certAlias = "";

	/** 是否兼容之前的版本 */
	private boolean compatible = false;

	private String encAlg;
	private String tsaType;
	private String p1VerifyCertId;
	private String envelopType;
	private int packageSize;

	/** 连接超时时间 */
	private String connectTimeOut = null;

	public String getConnectTimeOut() {
		return connectTimeOut;
	}

	public void setConnectTimeOut(String connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	private String dssClientImpl;

	public void setP1VerifyCertId(String verifyCertId) {
		p1VerifyCertId = verifyCertId;
	}

	/**
	 * Taken when the object is built and used to produce the error descriptions for loadConfig's
	 * exceptions.
	 */
	private ErrorProcess errprocess = ErrorProcess.getInstance();

	/** 单例模式属性 */
	private static WSConfig config = null;

	/**
	 * 构造函数,初始化配置属性
	 */
	private WSConfig() {
		// Only the empty Properties is created here; every other field keeps its declared default
		// until loadConfig or a setter runs.
		configFileProp = new Properties();
	}

	/**
	 * 获取单例模式中的该实例对象
	 *
	 * @return WSConfig 配置类的对象
	 */
	public static synchronized WSConfig getInstance()
	{
		// Because the method is synchronized, concurrent first calls create a single instance;
		// later calls return that same instance.
		if (WSConfig.config == null)
		{
			WSConfig.config = new WSConfig();
		}
		return WSConfig.config;
	}

	/**
	 * 装载配置文件
	 * 
	 * @param filePath
	 *            String 配置文件路径
	 * @throws CSSException
	 * @throws SOR_IOException
	 * @throws SOR_JDOMException
	 */
	public void loadConfig(String filePath, boolean isReload) throws CSSException,
			SOR_JDOMException, SOR_IOException {
		final String METHOD_NAME = "loadConfig(String filePath,boolean isReload)";
		File configfile = null;
		configfile = new File(filePath);
		// The requested path is recorded before any lookup, so configFile holds it even when
		// loading fails.
		configFile = filePath;

		InputStream is = null;
		try {
			// Lookup order is the given path if it is an existing regular file, then
			// ./cssconfig.properties if that exists, then a classpath resource named by the given
			// path. For example, a missing "cssconfig.properties" with the default file present
			// loads the default file rather than the resource. If none is found, -90900003 is
			// thrown.
			if (configfile.exists() && !configfile.isDirectory()) {
				is = new FileInputStream(configfile);
			} else {
				// 到classpath中尝试寻找
				configfile = new File(defaultConfigFile);
				if (!configfile.exists() || configfile.isDirectory()) {
					is = getClass().getResourceAsStream(filePath);
				} else {
					is = new FileInputStream(configfile);
				}
				if (is == null) {
					throw new SOR_JDOMException(errprocess.getErrDesc(
							"-90900003",
							ErrorProcess.vDefServerInfo));
				}
			}
			// Properties.load adds to the existing table without clearing it. On a second call,
			// keys from earlier files that the new file lacks stay in configFileProp, while the
			// fields below are all reassigned.
			configFileProp.load(is);
			serverURLStr = configFileProp.getProperty("ServerURL");
			digestAlg = configFileProp.getProperty("DigestAlg");
			appID = configFileProp.getProperty("AppID");
			certBaseInfo = configFileProp.getProperty("CertBaseInfo");
			certExtendInfo = configFileProp
					.getProperty("CertExtendInfo");
			certAlias = configFileProp.getProperty("CertAlias");
			baseInfo = configFileProp.getProperty("BaseInfo");
			sendMsgFormat = UtilTool.convertStr2Int(configFileProp
					.getProperty("SendMsgFormat"), 0);
			hashActionPosition = UtilTool.convertStr2Int(configFileProp
					.getProperty("HashActionPosition"), 0);
			// Boolean.valueOf gives true only for "true" in any letter case; a missing or other
			// value gives false.
			printLog = Boolean.valueOf(
					configFileProp.getProperty("PrintLog"))
					.booleanValue();
			logTarget = configFileProp.getProperty("logTarget");
			logFilePath = configFileProp.getProperty("logFilePath");
			// The numeric keys go through UtilTool with 0 or 0L as the second argument, including
			// overSizeForCompose, whose field starts at 3; packageSize passes 1024 instead.
			localeDigestSize = UtilTool.convertStr2Long(configFileProp
					.getProperty("LocaleDigestSize"), 0L);
			msgCompTranseSize = UtilTool.convertStr2Long(configFileProp
					.getProperty("MessageCompTranseSize"), 0L);
			overSizeForCompose = UtilTool.convertStr2Long(configFileProp
					.getProperty("OverSizeForCompose"), 0L);
			plainLimiteSize = UtilTool.convertStr2Long(configFileProp
					.getProperty("PlainLimiteSize"), 0L);
			// Only the field is set here; the trust store system property is set solely by
			// setCommCertPath.
			commCertPath = configFileProp
					.getProperty("CommCertPath");
			isRtnCertBaseInfo = Boolean.valueOf(
					configFileProp.getProperty("IsRtnCertBaseInfo"))
					.booleanValue();
			compatible = Boolean.valueOf(
					configFileProp.getProperty("Compatible"))
					.booleanValue();
			encAlg = configFileProp.getProperty("EncAlg");
			tsaType = configFileProp.getProperty("TSAType");
			p1VerifyCertId = configFileProp.getProperty("p1VerifyCertId");
			dssClientImpl = configFileProp.getProperty("dss.client.class");
            envelopType = configFileProp.getProperty("envelopType");
            
            Properties props = System.getProperties();
            // This comes from the JVM's file.encoding property, not from the configuration file.
            systemCharSet = props.getProperty("file.encoding");
            fileSystemCharSet = configFileProp.getProperty("FileSystemCharSet");
            packageSize = UtilTool.convertStr2Int(configFileProp
            		.getProperty("packageSize"),1024);
            timeout = configFileProp.getProperty("timeout")==null?"10000":configFileProp.getProperty("timeout");
            connectTimeOut = configFileProp.getProperty("connectTimeOut")==null?"10000":configFileProp.getProperty("connectTimeOut");
			// A missing ServerURL makes new URL(null) throw. The error is only logged, and the
			// values loaded above stay in place.
			try{
				serverUrl = new URL(serverURLStr);
			}catch(Exception e){
   			  LOGGER.error("serverUrl is not connect ",e);
			}
		} catch (FileNotFoundException e) {
			// A FileNotFoundException maps to -90900003, the same code as a missing resource.
			throw new SOR_JDOMException(errprocess.getErrDesc(
					"-90900003", ErrorProcess.vDefServerInfo));
		} catch (IOException e) {
			throw new SOR_IOException(errprocess.getErrDesc(
					"90900002", ErrorProcess.vDefServerInfo));
		} finally {
			// Close errors are ignored so they cannot replace an exception already thrown from the
			// try block.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Returns at once when configFileProp holds any entry. It therefore fills only an empty table,
	 * for example after construction without loadConfig, or after setConfigFileProp with an empty
	 * table.
	 */
	public void putConfigValues2Properties() {
		if (configFileProp !=null && !configFileProp.isEmpty()) {
			return;
		}
		putIfNotNull("ServerURL", this.getServerURLStr());
		putIfNotNull("DigestAlg", this.getDigestAlg());
		putIfNotNull("AppID", this.getAppID());
		putIfNotNull("CertBaseInfo", this.getCertBaseInfo());
		putIfNotNull("CertExtendInfo", this.getCertExtendInfo());
		putIfNotNull("CertAlias", this.getCertAlias());
		putIfNotNull("BaseInfo", this.getBaseInfo());
		// Numeric and boolean values are always written, since primitives cannot be null.
		// SendMsgFormat, the size limits, the timeouts, CommCertPath and several other keys are
		// not copied at all.
		configFileProp.put("HashActionPosition", Integer
				.toString(this.getHashActionPosition()));
		configFileProp.put("PrintLog", Boolean.toString(this.isPrintLog()));
		putIfNotNull("logTarget", this.getLogTarget());
		putIfNotNull("logFilePath", this.getLogFilePath());
		configFileProp
				.put("Compatible", Boolean.toString(this.isCompatible()));
		putIfNotNull("EncAlg", this.getEncAlg());
		putIfNotNull("TSAType", this.getTsaType());
		putIfNotNull("p1VerifyCertId", this.getP1VerifyCertId());
		putIfNotNull("dss.client.class", this.getDssClientImpl());

	}

	/**
	 * Skipping nulls matters because Properties, being a Hashtable, throws NullPointerException on
	 * a null value.
	 */
	private void putIfNotNull(String key, String value) {
		if (value != null) {
			configFileProp.put(key, value);
		}
	}

	/**
	 * 设置服务端地址
	 *
	 * @param urlstr
	 *            String 服务端地址
	 */
	public void setServerURL(String urlstr) {
		// The text is stored even when parsing fails; serverUrl then keeps its previous value, so
		// the two can disagree.
		this.serverURLStr = urlstr;
		try {
			serverUrl = new URL(serverURLStr);
		} catch (MalformedURLException e) {
			LOGGER.error("serverUrl is not connect ", e);
		}

	}

	/**
	 * 获取服务端地址
	 *
	 * @return String 服务端地址
	 */
	public String getServerURLStr() {
		return this.serverURLStr;
	}

	public URL getServerURL() {
		return this.serverUrl;
	}

	/**
	 * 设置调用证书
	 *
	 * @param certPathStr
	 *            String 证书路径
	 */
	public void setCommCertPath(String certPathStr) {

		// A non-blank path also sets the JVM-wide javax.net.ssl.trustStore property, which every
		// SSL connection in the process that uses default trust settings shares. A blank or null
		// path updates only the field and leaves any earlier property value in place.
		if (certPathStr != null && certPathStr.trim().length() > 0)
				System.setProperty("javax.net.ssl.trustStore", certPathStr);
		this.commCertPath = certPathStr;
	}

	/**
	 * 获取调用证书的路径
	 *
	 * @return String 证书路径
	 */
	public String getCertPath() {
		return this.commCertPath;
	}

	/**
	 * @return the appID
	 */
	public String getAppID() {
		return appID;
	}

	/**
	 * @param appID
	 *            the appID to set
	 */
	public void setAppID(String appID) {
		this.appID = appID;
	}

	/**
	 * @return the certAlias
	 */
	public String getCertAlias() {
		return certAlias;
	}

	/**
	 * @param certAlias
	 *            the certAlias to set
	 */
	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	/**
	 * @return the baseInfo
	 */
	public String getBaseInfo() {
		return baseInfo;
	}

	/**
	 * @param baseInfo
	 *            the baseInfo to set
	 */
	public void setBaseInfo(String baseInfo) {
		this.baseInfo = baseInfo;
	}

	/**
	 * @return the certBaseInfo
	 */
	public String getCertBaseInfo() {
		return certBaseInfo;
	}

	/**
	 * @param certBaseInfo
	 *            the certBaseInfo to set
	 */
	public void setCertBaseInfo(String certBaseInfo) {
		this.certBaseInfo = certBaseInfo;
	}

	/**
	 * @return the certExtendInfo
	 */
	public String getCertExtendInfo() {
		return certExtendInfo;
	}

	/**
	 * @param certExtendInfo
	 *            the certExtendInfo to set
	 */
	public void setCertExtendInfo(String certExtendInfo) {
		this.certExtendInfo = certExtendInfo;
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * There is no setter for localeDigestSize, so only loadConfig changes this value.
	 */
	public long getLocaleDigest() {
		return this.localeDigestSize;
	}

	public long getOverSizeForCompose() {
		return overSizeForCompose;
	}

	public int getSendMsgFormat() {
		return sendMsgFormat;
	}

	public void setSendMsgFormat(int sendMsgFormat) {
		this.sendMsgFormat = sendMsgFormat;
	}

	public int getHashActionPosition() {
		return hashActionPosition;
	}

	public void setHashActionPosition(int hashActionPosition) {
		this.hashActionPosition = hashActionPosition;
	}

	public long getMsgCompTranseSize() {
		return msgCompTranseSize;
	}

	public void setMsgCompTranseSize(long msgCompTranseSize) {
		this.msgCompTranseSize = msgCompTranseSize;
	}

	public void setOverSizeForCompose(long overSizeForCompose) {
		this.overSizeForCompose = overSizeForCompose;
	}

	public boolean isPrintLog() {
		return this.printLog;
	}
	
	public void setPrintLog(boolean printLog){
		this.printLog = printLog;
	}

	public String getLogTarget() {
		return this.logTarget;
	}
	
	public void setLogTarget(String logTarget){
		this.logTarget = logTarget;
	}
	
	/**
	 * 获得日志文件的存放路径
	 * @return
	 */
	public String getLogFilePath() {
		return this.logFilePath;
	}
    
	/*
	 * 重新设置日志文件的存放路径
	 */
	public void setLogFilePath(String logFilePath){
		this.logFilePath = logFilePath;
	}
	
	public boolean isCompatible() {
		return this.compatible;
	}

	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}

	public Properties getConfigFileProp() {
		return configFileProp;
	}

	/**
	 * Replaces the table as a whole. Later loadConfig calls load into the new object, and
	 * putConfigValues2Properties fills it only if it is empty.
	 */
	public void setConfigFileProp(Properties configFileProp) {
		this.configFileProp = configFileProp;
	}

	public void setEncAlg(String encAlg) {
		this.encAlg = encAlg;
	}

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

    /**
     * This is 0 until loadConfig runs or setPackageSize is called.
     */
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

}

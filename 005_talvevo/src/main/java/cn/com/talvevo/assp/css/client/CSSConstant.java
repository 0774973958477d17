/*
 * Shared constants for the signature client: the method names and numeric IDs of five services,
 * digest algorithm names, and the keys under which certificate details are stored in a map that
 * VSignResponseSet reads through its getters. It also keeps one mutable static log switch.
 */
package cn.com.talvevo.assp.css.client;

/**
 * <p>
 * 常量类
 * </p>
 * <p>
 * 设置相关常量,服务名称,方法名称,hash算法
 * </p>
 * 
 */
public class CSSConstant {
	/** 签名服务方法名 **/
	public static final String SVC_TAG_DSIGN = "doSign";

	/** 签名验证服务方法名 **/
	public static final String SVC_TAG_VSIGN = "verifySign";

	/** Hash服务方法名 **/
	public static final String SVC_TAG_DIGEST = "doDigest";

	/** 证书解析服务方法名 **/
	public static final String SVC_TAG_PARSERCERT = "doCertParser";
	
	/** 取得服务器信息服务方法名 */
    public static final String SVC_TAG_GETSERVERINFO = "doGetServerInfo";
	/** 签名服务ID **/
	public static final int SVC_ID_DSIGN = 1;

	/** 签名验证服务ID **/
	public static final int SVC_ID_VSIGN = 2;

	/** Hash服务ID **/
	public static final int SVC_ID_DIGEST = 3;

	/** 证书解析服务ID **/
	public static final int SVC_ID_PARSERCERT = 4;
	
	/** 取得服务器信息服务ID **/
	public static final int SVC_ID_GETSERVERINFO = 5;
	/** hash算法 **/
	public static final String HASH_ALG_MD2 = "MD2";

	public static final String HASH_ALG_MD5 = "MD5";

	public static final String HASH_ALG_SHA1 = "SHA-1";

	public static final String HASH_ALG_SHA192 = "SHA-192";

	public static final String HASH_ALG_SHA224 = "SHA-224";

	public static final String HASH_ALG_SHA256 = "SHA-256";

	public static final String HASH_ALG_SHA384 = "SHA-384";

	public static final String HASH_ALG_SHA512 = "SHA-512";
	
	/** 证书基本信息  **/
	public static final String BAS_CERT_SN = "serialnumber";
	/**
	 * A certificate info map must use these exact lower-case keys, or the matching
	 * VSignResponseSet getter returns null.
	 */
	public static final String BAS_CERT_DN = "subjectdn";
	
	public static final String BAS_CERT_VER = "version";
	public static final String BAS_CERT_ISSUER = "issuerdn";
	public static final String BAS_CERT_NOTBEFORE = "notbefore";
	public static final String BAS_CERT_NOTAFTER = "notafter";
	/**
	 * Shares the value "notafter" with BAS_CERT_NOTAFTER, so a lookup by either constant returns
	 * the same map entry.
	 */
	public static final String BAS_CERT_EMAIL = "notafter";
	public static final String BAS_CERT_SIGNATURE = "signature";
	public static final String BAS_CERT_SIGALGNAME = "sigalgname";
	public static final String BAS_CERT_SIGALGOID = "sigalgoid";
	public static final String BAS_CERT_SIGALGPARAMS = "sigalgparams";
	public static final String BAS_CERT_KEYUSAGE = "keyusage";
	public static final String BAS_CERT_DSCERT = "dscert";
	
	
	/** 方法分隔符 **/
	public static final String CLASS_METHOD_SEPARATOR = ".";
	
	/** 是否开启打印日志开关**/
	public static boolean printLog = false;

	/**
	 * 开启/关闭打印日志开关
	 * @param isPrintLog 是否开启打印日志
	 */
	public static void setPrintLog(boolean isPrintLog) {
		// The flag is public and static, so this setter and any direct write change it for every
		// user of the class. It is separate from Config's own printLog field.
		printLog = isPrintLog;
	}
	
	/**
	 * 获取是否打开日志开关
	 * @return boolean 是否打开日志
	 */
	public static boolean isPrintLog() {
		return printLog;
	}
}

/*
 * Carries the result of a server-side signature, either a key ID with signature data or an error
 * code with its message, along with fixed codes and messages for success and three failures. It
 * holds state only, through plain getters and setters.
 */
package cfca.ra.boc.util;

/**
 * <p>服务器签名</p>
 */
public class CFCADsign {

  private String keyID;
  private String signData;
  /**
   * Nothing here ties errorCode to the constants below or checks it against errorMessage, so
   * callers must set the pair consistently.
   */
  private String errorCode;
  private String errorMessage;

  /**
	 * 成功编码
	 */
	public static final String CODE_2000 = "2000";

	/**
	 * 成功描述
	 */
	public static final String MSG_2000 = "OK";

  /**
	 * 错误编码
	 */
	public static final String ERRORCODE_0001 = "0001";

	/**
	 * 错误描述
	 */
	public static final String ERRORMSG_0001 = "不支持的签名算法 ,支持的算法为:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3区分大小写.";

  /**
	 * 错误编码
	 */
	public static final String ERRORCODE_0002 = "0002";

	/**
	 * 错误描述
	 */
	public static final String ERRORMSG_0002 = "签名中算法与输入算法不匹配。";


  /**
	 * 错误编码
	 */
	public static final String ERRORCODE_0003 = "0003";

	/**
	 * 错误描述
	 */
	public static final String ERRORMSG_0003 = "找不到指定签名证书。";

  public String getErrorCode() {
    return errorCode;
  }

  /**
   * Stores the value exactly as given, null included, without validation.
   */
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getKeyID() {
    return keyID;
  }

  public void setKeyID(String keyID) {
    this.keyID = keyID;
  }

  public String getSignData() {
    return signData;
  }

  public void setSignData(String signData) {
    this.signData = signData;
  }
}

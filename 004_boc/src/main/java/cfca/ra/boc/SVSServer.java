/*
 * Makes detached signatures and verifies them through the DSign client against a signature server,
 * whose URL and timeout are fixed once by init. getInstance throws until init has run. Each sign
 * or verify call first checks the hash name against seven allowed names and returns error code
 * 0001 in a CFCADsign if it is not one of them. Otherwise it writes the URL, field lists and
 * timeout into the shared Config, then calls DSign. A passing verification also needs the
 * signature's digest algorithm to match the requested one (else 0002), and then it yields the
 * signer certificate's CN as the keyID.
 */
package cfca.ra.boc;

import cfca.ra.boc.util.CFCADsign;

import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.dsign.DSign;

import java.util.Arrays;

/**
 * SVS服务器
 *
 */
public class SVSServer {

    // singleton
    private static SVSServer id;
    private String svsUrl;
	private  int conTimeOut;
	/**
	 * Semicolon-separated field lists handed to Config.setCertBaseInfo and Config.setBaseInfo on
	 * every call.
	 */
	private static String CertBaseInfo = "version;issuerdn;subjectdn";
	private static String BaseInfo = "digestalg;digestdata;plaindata;dscert";
	private static String HASH_MD5 = "MD5";
	private static String HASH_SHA1 = "SHA1";
	private static String HASH_SHA224 = "SHA224";
	private static String HASH_SHA256 = "SHA256";
	private static String HASH_SHA384 = "SHA384";
	private static String HASH_SHA512 = "SHA512";
	private static String SM3 = "SM3";

	private SVSServer(String svsUrl, int conTimeOut){
		this.svsUrl = svsUrl;
		this.conTimeOut = conTimeOut;
	}
	/**
	 * Throws a plain Exception rather than creating an instance, so init must run before any sign
	 * or verify call.
	 */
	public static synchronized SVSServer getInstance() throws Exception{
		if(id == null){
			throw new Exception("The enviroment is not Initialized,Please call init fisrt!");
		}
		return id;
	}

	/**
	 * Only the first call creates the instance; later calls with another URL or timeout are
	 * silently ignored.
	 */
	public synchronized static void init(String svsUrl, int conTimeOut){
		if(id == null){
			id = new SVSServer(svsUrl, conTimeOut);
		}
	}//end global init

	public CFCADsign  p7DetacheSignMsg(byte[] src ,String hashAlg,String certID) throws Exception{

		CFCADsign cfcaDsig=new CFCADsign();
		// The match is exact and case-sensitive, so "sha256" is rejected with 0001; a null hashAlg
		// throws NullPointerException here.
		if(!(hashAlg.equals(HASH_MD5)||hashAlg.equals(HASH_SHA1)||hashAlg.equals(HASH_SHA224)||
				hashAlg.equals(HASH_SHA256)||hashAlg.equals(HASH_SHA384)||hashAlg.equals(HASH_SHA512)||hashAlg.equals(SM3))){

			cfcaDsig.setErrorCode("0001");
			cfcaDsig.setErrorMessage("不支持的签名算法 ,支持的算法为:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3区分大小写.");

			return cfcaDsig;
		}
		DSign ds = new DSign();
		Config config = Config.getInstance();
		String signData;
		// Holds the Config object's lock so these settings and the detachSign call that reads them
		// run as one step against other blocks that lock the same object.
		synchronized (config) {
			config.setServerURLStr(svsUrl);                                             // 服务器地址
			config.setCertBaseInfo(CertBaseInfo);                               // 证书信息
			config.setBaseInfo(BaseInfo);                                   // 签名信息
			config.setTimeout(String.valueOf(conTimeOut));
			config.setAppID(certID);                                              // 设置应用(app)标识
			config.setDigestAlg(hashAlg);                                         // 摘要算法

			signData = ds.detachSign(certID, src);                           // 签名P7
		}
		// A null or empty signature counts as failure, and DSign's numeric error code is turned
		// into a string.
		if( signData != null && signData.length()!= 0 )
		{
			cfcaDsig.setSignData(signData);

		}
		else
		{
			cfcaDsig.setErrorCode(ds.getErrorCode()+"");
			cfcaDsig.setErrorMessage(ds.getErrorMessage());
		}

		return cfcaDsig;
	}
	public CFCADsign p7DetacheVerifySignMsg( String hashAlg,byte[] plainText,String signature) throws Exception{
		CFCADsign cfcaDsig=new CFCADsign();
		if(!(hashAlg.equals(HASH_MD5)||hashAlg.equals(HASH_SHA1)||hashAlg.equals(HASH_SHA224)||
				hashAlg.equals(HASH_SHA256)||hashAlg.equals(HASH_SHA384)||hashAlg.equals(HASH_SHA512)||hashAlg.equals(SM3))){

			cfcaDsig.setErrorCode("0001");
			cfcaDsig.setErrorMessage("不支持的签名算法 ,支持的算法为:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3区分大小写.");

			return cfcaDsig;
		}
		DSign ds = new DSign();
		Config config = Config.getInstance();
		config.setServerURLStr(svsUrl);                                             // 服务器地址
		config.setCertBaseInfo(CertBaseInfo);                               // 证书信息
		config.setBaseInfo(BaseInfo);                                   // 签名信息
		config.setTimeout(String.valueOf(conTimeOut));  // 设置超时时间

		// The signature string is turned into bytes with the platform default charset.
		long verifyResult = ds.verifyDetachedSign(
				signature.getBytes(),
				plainText
		);

		// Only 0 means the signature verified; any other value is reported with DSign's own error
		// code and message.
		if( verifyResult==0 )
		{
			// 验证通过
			String digestalg = ds.getRndigestAlgID();	//通过接口获取签名摘要算法
			//验签算法与签名算法不匹配应返回0002
			if(!hashAlg.equals(digestalg)){

				cfcaDsig.setErrorCode("0002");
				cfcaDsig.setErrorMessage("签名中算法与输入算法不匹配。");

				return cfcaDsig;
			}
			// The keyID is the CN of the signer's subject DN and is null when the DN has no CN,
			// which the caller treats like a failure because the keyID is empty.
			String subjectDN = ds.getCertInfo("VS", 0, "");  // 获取证书主体名；
			String keyID=getP7CN(subjectDN);
			cfcaDsig.setKeyID(keyID);
		}
		else
		{
			// 验证不通过
			cfcaDsig.setErrorCode(String.valueOf(ds.getErrorCode()));
			cfcaDsig.setErrorMessage(ds.getErrorMessage());
		}

		return cfcaDsig;
	}

	public CFCADsign p7DetacheVerifySignMsg(String[] hashAlg,byte[] plainText,String signature) throws Exception{
		CFCADsign cfcaDsig=new CFCADsign();


		// Every entry must be an allowed name; one bad entry fails the whole call with 0001, while
		// an empty array passes this check.
		for(String str:hashAlg){
			if(!(str.equals(HASH_MD5)||str.equals(HASH_SHA1)||str.equals(HASH_SHA224)||
					str.equals(HASH_SHA256)||str.equals(HASH_SHA384)||str.equals(HASH_SHA512)||str.equals(SM3))){

				cfcaDsig.setErrorCode("0001");
				cfcaDsig.setErrorMessage("不支持的签名算法 ,支持的算法为:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3区分大小写.");

				return cfcaDsig;
			}
		}


		DSign ds = new DSign();
		Config config = Config.getInstance();
		config.setServerURLStr(svsUrl);                                             // 服务器地址
		config.setCertBaseInfo(CertBaseInfo);                               // 证书信息
		config.setBaseInfo(BaseInfo);                                   // 签名信息
		config.setTimeout(String.valueOf(conTimeOut));  // 设置超时时间

		long verifyResult = ds.verifyDetachedSign(
				signature.getBytes(),
				plainText
		);

		if( verifyResult==0 )
		{
			// 验证通过
			String digestalg = ds.getRndigestAlgID();	//通过接口获取签名摘要算法
			//验签算法与签名算法不匹配应返回0002
			String[] sortedAlg = hashAlg.clone();
			// Sorts a copy so the caller's array keeps its order; binarySearch needs sorted input,
			// e.g. {"SM3","SHA256"} becomes {"SHA256","SM3"} and "SM3" is found at index 1, so it
			// passes.
			Arrays.sort(sortedAlg);
			if(Arrays.binarySearch(sortedAlg,digestalg)<0){

				cfcaDsig.setErrorCode("0002");
				cfcaDsig.setErrorMessage("签名中算法与输入算法不匹配。");

				return cfcaDsig;
			}
			String subjectDN = ds.getCertInfo("VS", 0, "");  // 获取证书主体名；
			String keyID=getP7CN(subjectDN);
			cfcaDsig.setKeyID(keyID);
		}
		else
		{
			// 验证不通过
			cfcaDsig.setErrorCode(String.valueOf(ds.getErrorCode()));
			cfcaDsig.setErrorMessage(ds.getErrorMessage());
		}

		return cfcaDsig;
	}

	/**
	 * Splits the DN on commas, trims each part and returns the text after the first "CN=" or
	 * "cn="; for "C=CN, O=Org, CN=abc123" it returns "abc123", and a mixed-case "Cn=" is not
	 * matched.
	 */
	private static String getP7CN(String subjectDn)
	{
		String[] dns=subjectDn.split(",");
		String keyID=null;
		for(int i=0;i<dns.length;i++)
		{
			String dni=dns[i].trim();
			if(dni.startsWith("CN=")||dni.startsWith("cn=")){
				keyID=dni.substring(3);
				break;
			}
		}
		return keyID;
	}
}

/*
 * Gives callers one object for signing, verifying, encrypting, certificate queries and time
 * stamps, with two ways of doing the work. Signing, verification, XML signing and random
 * generation call the static DSign instance held in ds, and turn its numeric error code into a
 * typed exception. The other operations fill a request object, send it through WSClinet.requestWS,
 * and treat a response of the expected subclass as success; any other response supplies the error
 * code. SOF_GetInstance_bak must run first, because it sets the static config, ds and cssconfigUrl
 * that every instance shares. Methods that return null or void on failure record the cause in the
 * per-instance longErrCode and strErrMsg fields.
 */
package cn.com.talvevo.angel;

import cn.com.talvevo.angel.client.WSClinet;
import cn.com.talvevo.angel.client.WSConfig;
import cn.com.talvevo.angel.exception.SOR_AppNotfoundException;
import cn.com.talvevo.angel.exception.SOR_Base64Exception;
import cn.com.talvevo.angel.exception.SOR_CRLException;
import cn.com.talvevo.angel.exception.SOR_CertEncodeException;
import cn.com.talvevo.angel.exception.SOR_CertificateException;
import cn.com.talvevo.angel.exception.SOR_DecryptDataException;
import cn.com.talvevo.angel.exception.SOR_EncryptDataException;
import cn.com.talvevo.angel.exception.SOR_GetCertInfoException;
import cn.com.talvevo.angel.exception.SOR_GetXMLSignInfoException;
import cn.com.talvevo.angel.exception.SOR_HashException;
import cn.com.talvevo.angel.exception.SOR_IOException;
import cn.com.talvevo.angel.exception.SOR_InitException;
import cn.com.talvevo.angel.exception.SOR_JDOMException;
import cn.com.talvevo.angel.exception.SOR_KeyStoreException;
import cn.com.talvevo.angel.exception.SOR_NoCTLsException;
import cn.com.talvevo.angel.exception.SOR_NoSuchAlgorithmException;
import cn.com.talvevo.angel.exception.SOR_NullPointerException;
import cn.com.talvevo.angel.exception.SOR_ParameterException;
import cn.com.talvevo.angel.exception.SOR_ParameterNotSupportException;
import cn.com.talvevo.angel.exception.SOR_ParseException;
import cn.com.talvevo.angel.exception.SOR_Pkcs7EncodeException;
import cn.com.talvevo.angel.exception.SOR_Pkcs7SignException;
import cn.com.talvevo.angel.exception.SOR_Pkcs7VerifySignException;
import cn.com.talvevo.angel.exception.SOR_RandomNumberException;
import cn.com.talvevo.angel.exception.SOR_ReadFileException;
import cn.com.talvevo.angel.exception.SOR_SignDataException;
import cn.com.talvevo.angel.exception.SOR_SignatureException;
import cn.com.talvevo.angel.exception.SOR_TsException;
import cn.com.talvevo.angel.exception.SOR_VerifySignDataException;
import cn.com.talvevo.angel.exception.SOR_WriteFileException;
import cn.com.talvevo.angel.exception.SOR_XmlEncodeException;
import cn.com.talvevo.angel.exception.SOR_XmlSignException;
import cn.com.talvevo.angel.exception.SOR_XmlVerifySignException;
import cn.com.talvevo.angel.request.CreateTimeStampRequestRequestSet;
import cn.com.talvevo.angel.request.CreateTimeStampResponseRequestSet;
import cn.com.talvevo.angel.request.GetCertInfoByOidRequestSet;
import cn.com.talvevo.angel.request.GetCertInfoRequestSet;
import cn.com.talvevo.angel.request.GetEncryptMethodRequestSet;
import cn.com.talvevo.angel.request.GetP7SignDataInfoRequestSet;
import cn.com.talvevo.angel.request.GetServerCertificateRequestSet;
import cn.com.talvevo.angel.request.GetSignMethodRequestSet;
import cn.com.talvevo.angel.request.GetTimeStampInfoRequestSet;
import cn.com.talvevo.angel.request.SetEncryptMethodRequestSet;
import cn.com.talvevo.angel.request.SetSignMethodRequestSet;
import cn.com.talvevo.angel.request.WSDelCertTrustListRequest;
import cn.com.talvevo.angel.request.WSParseXMLSignedDataRequestSet;
import cn.com.talvevo.angel.request.WSPriKeyDecryptRequestSet;
import cn.com.talvevo.angel.request.WSPubKeyEncryptRequestSet;
import cn.com.talvevo.angel.request.WSQueryCertTrustListAltNamesRequest;
import cn.com.talvevo.angel.request.WSQueryCertTrustListRequest;
import cn.com.talvevo.angel.request.WSSetCertTrustListRequestSet;
import cn.com.talvevo.angel.request.WSSymmDecryptRequestSet;
import cn.com.talvevo.angel.request.WSSymmEncryptRequestSet;
import cn.com.talvevo.angel.request.WSValidateCertRequestSet;
import cn.com.talvevo.angel.response.WSDelCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSParseXMLSignedDataResponseSet;
import cn.com.talvevo.angel.response.WSPriKeyDecryptResponseSet;
import cn.com.talvevo.angel.response.WSPubKeyEncryptResponseSet;
import cn.com.talvevo.angel.response.WSQueryCertTrustListAltNamesResponseSet;
import cn.com.talvevo.angel.response.WSQueryCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSResponseSet;
import cn.com.talvevo.angel.response.WSSetCertTrustListResponseSet;
import cn.com.talvevo.angel.response.WSValidateCertResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.DSignClient;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.HelperUtil;
import cn.com.talvevo.assp.css.client.util.SecurityUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleDOMParser;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;
import cn.com.talvevo.assp.dsign.DSign;
import cn.com.talvevo.assp.encrypt.SymmDecryptResponseSet;
import cn.com.talvevo.assp.encrypt.SymmEncryptResponseSet;
import cn.com.talvevo.tsa.client.TSAClient;
import cn.com.talvevo.tsa.client.TSAClientFactory;
import cn.com.talvevo.tsa.client.TSAException;
import cn.com.talvevo.tsa.client.TSAVerifyResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance keeps its own WSClinet, error fields and file-decryption scratch fields, but sees
 * the shared initialisation state in the static fields. Callers read getLongErrCode after a call
 * that returned null.
 */
public class WSSign {
    private static final Log LOGGER = LogFactory.getLog(WSSign.class);

    /**
     * Shared by all instances. The constructor resets it to the WSConfig singleton, and
     * SOF_GetInstance_bak loads the application settings into it. getTSAClient later reads its
     * properties.
     */
    private static WSConfig config = null;

    /**
	 * 是否已经初始化
	 */
    private static boolean IS_INITED = false;

    /**
	 * 异常返回值，用于底层错误和CSM返回错误。
	 */
    private long longErrCode = 0;

    /**
	 * 异常返回描述
	 */
    private String strErrMsg = null;

    /**
	 * 底层处理返回结果集
	 */
    private ResultSet rs = null;

    /**
	 * 底层webservice client
	 */
    private DSignClient dsclient = null;

    /**
     * Built once per instance from the shared config. Every remote operation (symmetric and
     * public-key encryption, trust lists, certificate info, method settings, time stamps) goes
     * through this client.
     */
    private WSClinet client = null;
	/**
	 * 摘要算法标识
	 */
	private String digestAlgID=null;
	/**
	 * 明文
	 */
	private String plainData="";
	/**
	 * 明文字节流
	 */
	private byte[] plainByteData=null;
	/**
	 * 摘要算法标识
	 */
	private String rndigestAlgID ="";
	/**
	 * Scratch state for SOF_DecryptFile: parserSymmDecryptRespMsg fills it from the decrypted XML
	 * and getFile reads it back. It stays on the instance afterwards, and fileName keeps its old
	 * value when a decrypted document has no name element.
	 */
	private byte[] 	filePlainData = null;
	private String fileName= "";
	/**
	 * Looked up again in the constructor, but both assignments take the same
	 * ErrorProcess.getInstance() result. Every method uses it to turn an error code into a
	 * description.
	 */
	private static ErrorProcess errprocess = ErrorProcess.getInstance();
	/**
	 * Static and replaced on every SOF_GetInstance_bak call, so all instances use the one created
	 * by the most recent initialisation. It must be set before any method that calls it.
	 */
	private static DSign ds=null;
	/**
	 * The application name from the latest initialisation. SOF_VerifyTimeStamp passes it to
	 * getTSAClient.
	 */
	private static String cssconfigUrl=null;
    /**
     * Creates the per-instance collaborators but loads no configuration. Loading happens only in
     * SOF_GetInstance_bak, which callers must invoke before the operations that use ds.
     */
    public WSSign(){
    	dsclient = new DSignClient();
    	config = WSConfig.getInstance();
        client = new WSClinet(config);
        rs = new ResultSet();
        errprocess = ErrorProcess.getInstance();
    }
	/**
	 * Wraps SOF_GetInstance_bak and turns each of its four checked failures into a logged error
	 * plus a null return, so callers must test for null. On success it returns a new
	 * SOF_SecurityEngineDeal.
	 */
	public static SOF_SecurityEngineDeal SOF_GetInstance(String appName){
		SOF_SecurityEngineDeal sed=new SOF_SecurityEngineDeal();
		try {
			// The boolean result is ignored; success here means only that no exception was thrown.
			SOF_GetInstance_bak(appName);
		} catch (SOR_AppNotfoundException e) {
			LOGGER.error(e);
			return null;
		} catch (SOR_InitException e) {
			LOGGER.error(e);
			return null;
		} catch (SOR_JDOMException e) {
			LOGGER.error(e);
			return null;
		} catch (SOR_IOException e) {
			LOGGER.error(e);
			return null;
		}
		return sed;
	}  
	
    /**
     * Synchronised on the class, so two threads cannot interleave the flag check, the config load
     * and the DSign setup. The config is loaded only while IS_INITED is false. The app name, ds
     * and DSign.init are redone on every call. After init("A") then init("B"), the config holds
     * A's settings while ds and cssconfigUrl belong to B.
     */
    public static boolean SOF_GetInstance_bak(String appName)
    throws SOR_AppNotfoundException, SOR_InitException, SOR_JDOMException, SOR_IOException {
        synchronized (WSSign.class) {
            // Null or empty names are rejected before any shared state is touched.
            if (appName == null || "".equals(appName)) {
                throw new SOR_AppNotfoundException(errprocess.getErrDesc("-90900003", ErrorProcess.vDefServerInfo));
            }
            if (!IS_INITED) {
                try {
                    if (config == null) {
                        config = WSConfig.getInstance();
                    }
                    // A CSSException from loading becomes SOR_InitException. IS_INITED then stays
                    // false, so the next call tries the load again.
                    config.loadConfig(appName, false);
                }catch (CSSException e) {
                    throw new SOR_InitException(errprocess.getErrDesc("-90900003", ErrorProcess.vDefServerInfo));
                }
                // Set only after the load succeeded, which is what makes the load a one-time step.
                IS_INITED = true;
            }
            cssconfigUrl = appName;
            ds = new DSign();
            DSign.init(appName);
        }
        // Returns true whenever it returns at all, because every failure path throws first.
        return IS_INITED;
    }

	/**P1签名
	* @param intDate  待签名的原文
	* @return String 签名结果（符合WS-I规范的base64编码的签名）
	*/
    public String SOF_SignData(String intDate)
    	throws CSSException{
    	// Blank input raises the unchecked NullPointerException carrying an error description, not
    	// a checked SOR_ exception. Many methods below follow the same pattern.
    	if(CommUtil.isNull(intDate)){
			throw  new NullPointerException(errprocess.getErrDesc("90900072",ErrorProcess.vDefServerInfo));
		}    	
    	// Signs the text's bytes in the platform default charset, passing empty strings for the
    	// first two arguments. A null or empty result means failure, and the error code and
    	// message are read back from ds to build the CSSException.
    	String strRtnValue=ds.p1Sign("","",intDate.getBytes());
    	if(strRtnValue == null || "".equals(strRtnValue)){
    		throw new CSSException(String.valueOf(ds.getErrorCode()),ds.getErrorMessage());
    	}    	
    	return strRtnValue;	
    }
  
    /**P1验签
    * @param base64EncodeCert 签名证书（符合WS-I规范的base64编码的证书）
    * @param inData 待验签的原文
    * @param signValue 签名结果
    * @return boolean true:验证通过 false:未通过
    */
	public boolean SOF_VerifySignedData(String base64EncodeCert, String inData, String signValue)
	throws CSSException{
		// All three arguments are required; any blank one stops the call before it reaches ds.
		if(CommUtil.isNull(base64EncodeCert) ||CommUtil.isNull(inData) || CommUtil.isNull(signValue)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
		}
		
		// The signature bytes go before the data bytes here. A return of 0 is the only success;
		// any other value throws, so this method never returns false.
		long longReturn = ds.p1Verify(base64EncodeCert,"",signValue.getBytes(),inData.getBytes());
		if(longReturn == 0){
			return true;
		}
		throw new CSSException(String.valueOf(ds.getErrorCode()),ds.getErrorMessage());
	}

    /**
     * 文件签名
     * @param inFile
     * @return
     * @throws CSSException
     */
    public String SOF_SignFile(String inFile)
    	throws CSSException{
	    // Same blank check as SOF_SignData, but the argument is a file path.
	    if(CommUtil.isNull(inFile)){
			throw  new NullPointerException(errprocess.getErrDesc("90900072",ErrorProcess.vDefServerInfo));
		}
		// Passes the path string itself, not its contents, to the p1Sign overload that takes a
		// String.
		String str = ds.p1Sign("","",inFile);
		if(str == null || "".equals(str)){
			throw new CSSException(String.valueOf(ds.getErrorCode()),ds.getErrorMessage());
	    }
		return str;
	}
    
    public boolean SOF_VerifySignedFile(String base64EncodeCert, String inFile, String signValue)
 	throws CSSException{
 		// All three arguments are required, matching SOF_VerifySignedData.
 		if(CommUtil.isNull(base64EncodeCert) ||CommUtil.isNull(inFile) || CommUtil.isNull(signValue)){
 			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
 		}
 		// Argument order differs from the data variant: the file path comes before the signature
 		// bytes. As above, only 0 yields true and every other result throws.
 		long longReturn = ds.p1Verify(base64EncodeCert,"",inFile,signValue.getBytes());
 		if(longReturn == 0){
 			return true;
 		}
 		throw new CSSException(String.valueOf(ds.getErrorCode()),ds.getErrorMessage());
 	}
    
	
	/**
	 * 对称加密
	 * @param key
	 * @param inData
	 * @return
	 * @throws CSSException  
	 * @throws SOR_AppNotfoundException 
	 * @throws SOR_EncryptDataException 
	 */
	public String SOF_EncryptData(String key, String inData)
	throws CSSException, SOR_AppNotfoundException, SOR_EncryptDataException{
		// Both the key and the data must be non-blank.
		if(CommUtil.isNull(key) ||CommUtil.isNull(inData)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
		}

	    WSSymmEncryptRequestSet request = new WSSymmEncryptRequestSet();
	    request.setSymmKey(key);
	    // The plaintext is Base64-encoded before sending, and SOF_DecryptData decodes the returned
	    // plain data the same way. For example, "hi" is sent as "aGk=".
	    request.setPlainData(Base64.encodeBytes(inData.getBytes()));

	    // Success is decided by the runtime type of the response, not by a status field. Any other
	    // ResponseSet only carries an error code and description.
	    ResponseSet response = client.requestWS(request);

	    if (response instanceof cn.com.talvevo.assp.encrypt.SymmEncryptResponseSet) {
	    	SymmEncryptResponseSet symmResponse = (SymmEncryptResponseSet)response;

		    String encryptData = symmResponse.getEncryptData();

		    // A blank ciphertext gives null rather than an exception, so callers must test for
		    // null.
		    if(encryptData == null || encryptData.trim().length() <= 0)

		      return null;

		    return encryptData;
	    }else{
	    	// The server's error code and description are turned into a localised description for
	    	// the typed exception.
	    	throw new SOR_EncryptDataException(errprocess.getErrDesc(response.getErrCode(),
	    			response.getErrDesc()));
	    }
		
		
	}
	/**
	 * 对称解密
	 * @param key
	 * @param inData
	 * @return
	 * @throws CSSException
	 * @throws SOR_DecryptDataException
	 * @throws SOR_Base64Exception
	 */
	public String SOF_DecryptData(String key, String inData)
	  throws CSSException, SOR_DecryptDataException, SOR_Base64Exception {
	  // Both the key and the ciphertext must be non-blank. The ciphertext is sent exactly as
	  // given.
	  if(CommUtil.isNull(key) ||CommUtil.isNull(inData)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
	 }

	  WSSymmDecryptRequestSet request = new WSSymmDecryptRequestSet();
	  request.setSymmKey(key);
	  request.setEncryptData(inData);

     ResponseSet response = client.requestWS(request);

	  if (response instanceof cn.com.talvevo.assp.encrypt.SymmDecryptResponseSet) {
     SymmDecryptResponseSet symmResponse = (SymmDecryptResponseSet)response;

		  String plainData = symmResponse.getPlainData();

		  if(plainData != null && plainData.length() > 0){
		     try{
				  // Reverses the Base64 wrapping applied in SOF_EncryptData and builds the string
				  // with the default charset. A decode failure is logged and reported as
				  // SOR_Base64Exception.
				  return new String(Base64.decode(plainData));
			 }catch(Exception e){
				 LOGGER.error(errprocess.getErrDesc("-90900004", ErrorProcess.vDefServerInfo), e);
				 throw new SOR_Base64Exception(errprocess.getErrDesc("-90900004", ErrorProcess.vDefServerInfo));
			 }
		  }else{
		        // An empty result gives null. SOF_DecryptFile turns that into a write failure.
		        return null;
		  }
	  }else{
		  throw new SOR_DecryptDataException(errprocess.getErrDesc(response.getErrCode(),
				  response.getErrDesc()));
	  }
	}
	
	/**
	 * 文件加密
	 * @param key
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws SOR_AppNotfoundException
	 * @throws SOR_EncryptDataException
	 * @throws SOR_ReadFileException
	 * @throws SOR_WriteFileException
	 */
	public boolean SOF_EncryptFile(String key,String inFile,String outFile) 
	throws SOR_AppNotfoundException, SOR_EncryptDataException, SOR_ReadFileException, SOR_WriteFileException{
		// All three arguments are required, so outFile is non-empty from this point on.
		if(CommUtil.isNull(key) ||CommUtil.isNull(inFile)||CommUtil.isNull(outFile)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
		}
		String symmData="";
		String symmEncryptResult = null;
		try {
			// Turns the file at inFile into a string through WSSignTools. SOF_DecryptFile expects
			// the decrypted text to be XML whose elements carry a Base64 name and content, so what
			// is encrypted here must take that shape for the round trip to work.
			symmData=WSSignTools.generateSignDataXmlSB(inFile).toString();
		} catch (Exception e1) {
			// Any failure while reading the file is logged and reported as SOR_ReadFileException.
			LOGGER.error(errprocess.getErrDesc("90900075", ErrorProcess.vDefServerInfo),e1);
			throw new SOR_ReadFileException(
						errprocess.getErrDesc("90900075", ErrorProcess.vDefServerInfo));
		}

		try {
			// Only a transport CSSException is rewrapped here. SOR_EncryptDataException and
			// SOR_AppNotfoundException from SOF_EncryptData pass through unchanged.
			symmEncryptResult = this.SOF_EncryptData(key,symmData);
		} catch (CSSException e) {
			throw new SOR_EncryptDataException(errprocess.getErrDesc("-90900003", ErrorProcess.vDefServerInfo));
		}

		if (outFile == null || outFile.length() == 0) {
			return false;
		}
		try {
		// The Base64 ciphertext string is written to outFile. Any exception from the write becomes
		// SOR_WriteFileException after logging.
		WSSignTools.writeByteToFile(outFile,symmEncryptResult);
		return true;
		}catch (Exception e1) {
			LOGGER.error(errprocess.getErrDesc("90900074", ErrorProcess.vDefServerInfo),e1);
			throw new SOR_WriteFileException(
					errprocess.getErrDesc("90900074", ErrorProcess.vDefServerInfo));
		}
	}
	
	/**
	 * 文件解密
	 * @param key
	 * @param inFile
	 * @param outFile
	 * @return
	 * @throws SOR_AppNotfoundException
	 * @throws SOR_DecryptDataException
	 * @throws SOR_Base64Exception
	 * @throws SOR_ReadFileException
	 * @throws SOR_WriteFileException
	 */
	public boolean SOF_DecryptFile(String key, String inFile, String outFile) 
	  throws SOR_AppNotfoundException,SOR_DecryptDataException,SOR_Base64Exception, SOR_ReadFileException,
	         SOR_WriteFileException, CSSException
	  {
		// All three arguments are required. outFile names the folder that receives the recovered
		// file, not the file itself.
		if(CommUtil.isNull(key) ||CommUtil.isNull(inFile) ||CommUtil.isNull(outFile)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
		}
		byte[] byteSignedFileInfoData = null;
		String byteSaveFileContent = null;

	  //读取文件
	  try {
		// The whole encrypted file is read into memory and then turned into a string with the
		// default charset for SOF_DecryptData.
		byteSignedFileInfoData = WSSignTools.readFile(inFile);
	  } catch (Exception e2) {
			LOGGER.error(errprocess.getErrDesc("90900075", ErrorProcess.vDefServerInfo),e2);
			throw new SOR_ReadFileException(
						errprocess.getErrDesc("90900075", ErrorProcess.vDefServerInfo));
	  }

     //解密数据
      try{
        // CSSException is rethrown unchanged. A null result from an empty plaintext makes the
        // getBytes call below throw, and the generic catch reports that as a write failure.
        byteSaveFileContent = this.SOF_DecryptData(key,new String(byteSignedFileInfoData));
      }catch(CSSException e)
      {
       throw e;
      }

	  //保存解密后的数据到文件
     try{
      ByteArrayInputStream vByteArrayInputStream = null;

      // The decrypted text is parsed as XML through a byte stream. parserXML decodes it as UTF-8
      // whatever charset produced these bytes.
      vByteArrayInputStream = new ByteArrayInputStream(byteSaveFileContent.getBytes());

      // Called for its side effect of filling fileName and filePlainData; the returned ResponseSet
      // is discarded.
      parserXML(vByteArrayInputStream);
      // getFile joins outFile with the recovered name and writes the content. A null or empty
      // result means nothing was written: the name was missing, the path left the folder, or the
      // write failed.
      String savedFileName = getFile(outFile);
      if (savedFileName == null || savedFileName.length() == 0) {
    	  // Thrown inside the try, so the catch below logs it and throws a new
    	  // SOR_WriteFileException with the same description.
    	  throw new SOR_WriteFileException(errprocess.getErrDesc("90900074", ErrorProcess.vDefServerInfo));
      }
	  }catch(Exception e1){
		  LOGGER.error(errprocess.getErrDesc("90900074", ErrorProcess.vDefServerInfo),e1);
			throw new SOR_WriteFileException(
						errprocess.getErrDesc("90900074", ErrorProcess.vDefServerInfo));
	  }

        if (byteSaveFileContent == null || "".equals(byteSaveFileContent)) {
        	return false;
        }
        return true;		
	  }  
		
	/**
	 * 公钥加密
	 * @param base64EncodeCert
	 * @param inData
	 * @return
	 * @throws CSSException
	 */
    public String SOF_PubKeyEncrypt(String base64EncodeCert, String inData)
    throws CSSException{
    	// Both arguments are required. Unlike symmetric encryption, the data is sent as-is without
    	// Base64 wrapping.
    	if(CommUtil.isNull(base64EncodeCert) || CommUtil.isNull(inData) ){
    		throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
    	}
		WSPubKeyEncryptRequestSet request = new WSPubKeyEncryptRequestSet();
	    request.setBase64EncodeCert(base64EncodeCert);
	    request.setInData(inData);

	    ResponseSet response = client.requestWS(request);

		// Success is decided by the response type. An empty ciphertext gives null, and any other
		// response raises CSSException with the server's code.
		if (response instanceof WSPubKeyEncryptResponseSet) {
	 	  WSPubKeyEncryptResponseSet pubkeyResponse = (WSPubKeyEncryptResponseSet)response;
	 	  String PubKeyEncrypt = pubkeyResponse.getPubKeyEncrypt();	        
	      if(PubKeyEncrypt == null || "".equals(PubKeyEncrypt)){
	           return null;
	       }	
            return PubKeyEncrypt;
	     }else{
	            throw new CSSException(response.getErrCode(),response.getErrDesc());
	   	}
	}
	/**
	 * 私钥解密
	 * @param inData
	 * @return 
	 * @throws CSSException
	 */
	public String SOF_PriKeyDecrypt(String inData)
	throws CSSException{
		// Only the ciphertext is sent. The request carries no key or certificate.
		if(CommUtil.isNull(inData)){
			throw  new NullPointerException(errprocess.getErrDesc("90900073",ErrorProcess.vDefServerInfo));
		}

	    WSPriKeyDecryptRequestSet request = new WSPriKeyDecryptRequestSet();
		request.setInData(inData);

        ResponseSet response = client.requestWS(request);

	    if (response instanceof WSPriKeyDecryptResponseSet) {
	         WSPriKeyDecryptResponseSet prikeyResponse = (WSPriKeyDecryptResponseSet)response;
	         // The decrypted value is copied into a new String, and an empty one gives null
	         // instead of "".
	         String PriKeyDecrypt = new String(prikeyResponse.getPriKeyDecrypt());
	         if(PriKeyDecrypt == null || "".equals(PriKeyDecrypt)){
	            return null;
	         }	
	         return PriKeyDecrypt;  
          }else{
            throw new CSSException(response.getErrCode(),response.getErrDesc());
        }
	}

	/**
	 * 证书合法性验证
	 * @param base64EncodeCert
	 * @return int
	 * @throws CSSException
	 */
	public int SOF_ValidateCert(String base64EncodeCert)
	throws CSSException{
		// The request object is created before the blank check, but it is only used once the
		// certificate is known to be present.
		WSValidateCertRequestSet request = new WSValidateCertRequestSet();    
	    if(CommUtil.isNull(base64EncodeCert)){
			throw  new NullPointerException(errprocess.getErrDesc("90900071",ErrorProcess.vDefServerInfo));
		}    	 
	    request.setBase64EncodeCert(base64EncodeCert);

        ResponseSet response = client.requestWS(request);

	   if (response instanceof WSValidateCertResponseSet) {
	       WSValidateCertResponseSet validateResponse = (WSValidateCertResponseSet)response;
	       // The server reports the validation result as a string that is parsed into an int. A
	       // non-numeric value would raise NumberFormatException.
	       return Integer.valueOf(validateResponse.getValidateCert()).intValue();
	   }else{
			// Three specific server codes are each turned into a NullPointerException whose
			// description comes from a different code. Every other code becomes CSSException with
			// the server's own code and description.
			String strErrorCode = response.getErrCode();
		   	if(strErrorCode.equalsIgnoreCase("90900068")){ //不合法 ，无法获取状态码
		   		throw  new NullPointerException(errprocess.getErrDesc("90900010",ErrorProcess.vDefServerInfo));
		   	}else if(strErrorCode.equalsIgnoreCase("90900070")){ //证书过期
		   		throw  new NullPointerException(errprocess.getErrDesc("90900069",ErrorProcess.vDefServerInfo));
		   	}else if(strErrorCode.equalsIgnoreCase("90900069")){ //未到生效时间
		   		throw  new NullPointerException(errprocess.getErrDesc("90900070",ErrorProcess.vDefServerInfo));
		   	}else{
			     throw new CSSException(response.getErrCode(), response.getErrDesc());
		   }
	   }   
	}	

    /**
	 * 设置单个信任证书列表
	 * @param ctlAltName
	 * @param ctlContent
	 * @return
	 * @throws CSSException
	 * @throws SOR_ParameterException
	 */
	public boolean SOF_SetCertTrustList(String ctlAltName, String ctlContent)
	throws CSSException, SOR_ParameterException{
		// Only the alias is required; ctlContent is forwarded even if null or empty.
		if(CommUtil.isNull(ctlAltName)){
			throw  new SOR_ParameterException(errprocess.getErrDesc("90900029",ErrorProcess.vDefServerInfo));
		}

	    WSSetCertTrustListRequestSet request = new WSSetCertTrustListRequestSet();
	   
	    request.setCtlAltName(ctlAltName);	    
	    request.setCtlContent(ctlContent);
	    ResponseSet response = client.requestWS(request);
		if(response instanceof WSSetCertTrustListResponseSet){
			WSSetCertTrustListResponseSet setCertResponse = (WSSetCertTrustListResponseSet)response;
			String setCertTrustFlag = setCertResponse.getCtlResult();
			// Only the exact string "true" gives true, and any other value gives false. A null
			// flag would throw NullPointerException at this equals call.
			if(setCertTrustFlag.equals("true")){
				return true;
			}else{
				return false;
			}
		}else{
			throw new CSSException(response.getErrCode(), response.getErrDesc());
	   }
	}
	
	/**
	 * 查询所有信任证书列表标识
	 * @return
	 * @throws CSSException
	 * @throws SOR_NoCTLsException
	 */
	public String SOF_QueryCertTrustListAltNames()
	throws CSSException, SOR_NoCTLsException{
		
		// Takes no parameters. A blank alias list gives null, and any error response becomes
		// SOR_NoCTLsException whatever its code.
		WSQueryCertTrustListAltNamesRequest request = new WSQueryCertTrustListAltNamesRequest();
		ResponseSet response = client.requestWS(request);

	     if (response instanceof WSQueryCertTrustListAltNamesResponseSet) {
             WSQueryCertTrustListAltNamesResponseSet queryResponse = (WSQueryCertTrustListAltNamesResponseSet)response;
             String queryCertTrustListAltNames = new String(queryResponse.getQueryCertTrustListAltNames());
             if(queryCertTrustListAltNames == null || "".equals(queryCertTrustListAltNames)){
            	 return null;
             }
             return queryCertTrustListAltNames;

        }else{
            throw new SOR_NoCTLsException(response.getErrCode(), response.getErrDesc());
       }
   }
	
	/**
	 * 查询单个信任证书列表
	 * @param ctlAltName
	 * @return
	 * @throws CSSException
	 * @throws SOR_ParameterException
	 * @throws SOR_NoCTLsException
	 */
	public String SOF_QueryCertTrustList(String ctlAltName)
	throws CSSException, SOR_ParameterException, SOR_NoCTLsException{
		// The alias is required, and a missing one uses the same error code as in
		// SOF_SetCertTrustList.
		if(CommUtil.isNull(ctlAltName)){
			throw  new SOR_ParameterException(errprocess.getErrDesc("90900029",ErrorProcess.vDefServerInfo));
		}
		
		WSQueryCertTrustListRequest request = new WSQueryCertTrustListRequest();
        request.setCtlAltName(ctlAltName);
        ResponseSet response = client.requestWS(request);

	   // A blank list gives null. Every failure, including transport-independent server errors, is
	   // reported as SOR_NoCTLsException.
	   if (response instanceof WSQueryCertTrustListResponseSet) {
           WSQueryCertTrustListResponseSet queryResponse = (WSQueryCertTrustListResponseSet)response;
           String queryCertTrustList = queryResponse.getQueryCertTrustList();
           if(queryCertTrustList == null || "".equals(queryCertTrustList)){
              return null;
           }
           return queryCertTrustList;
      }else{
          throw new SOR_NoCTLsException(response.getErrCode(), response.getErrDesc());
       }
}
	/**
	 * 删除单个信任证书列表
	 * @param ctlAltName
	 * @return
	 * @throws CSSException
	 * @throws SOR_ParameterException
	 */
	public boolean SOF_DelCertTrustList(String ctlAltName)
	throws CSSException, SOR_ParameterException{
		// Same alias rule as the other trust-list methods.
		if(CommUtil.isNull(ctlAltName)){
			throw  new SOR_ParameterException(errprocess.getErrDesc("90900029",ErrorProcess.vDefServerInfo));
		}
		WSDelCertTrustListRequest request = new WSDelCertTrustListRequest();
		request.setCtlAltName(ctlAltName);
        ResponseSet response = client.requestWS(request);

	   if (response instanceof WSDelCertTrustListResponseSet) {
          WSDelCertTrustListResponseSet delResponse = (WSDelCertTrustListResponseSet)response;
          String delCertTrustList = delResponse.getDelCertTrustList();
          // As in SOF_SetCertTrustList, only the literal "true" counts as success.
          if(delCertTrustList.equals("true")){
             return true;
          }else{
             return false;
          }
      }else{
         throw new CSSException(response.getErrCode(), response.getErrDesc());
     }
   }
	
	/**
	 * Reads the stream as UTF-8 and parses it with SimpleDOMParser, then hands each child of the
	 * root to parserSymmDecryptRespMsg. That call fills fileName and filePlainData. The
	 * ResponseSet returned is always the new empty instance created here. An IOException becomes
	 * CSSException with an empty code.
	 */
	private ResponseSet parserXML(InputStream _in) throws CSSException {
        BufferedReader vBufferedReader = null;
        InputStreamReader vInStreamReader = null;
        ResponseSet vRespSet = new ResponseSet();
        SimpleDOMParser vDOMParser = null;

        try {
            vInStreamReader = new InputStreamReader(_in, "UTF-8");
            vBufferedReader = new BufferedReader(vInStreamReader);
            vDOMParser = new SimpleDOMParser();

            SimpleElement tRootse = vDOMParser.parse(vBufferedReader);
            SimpleElement tSe = null;
            Object tObjse[] = tRootse.getChildElements();

            // Children are handled in document order. If more than one carries a name or content
            // element, the last one overwrites the fields.
            for (int i = 0; i < tObjse.length; i++) {
                tSe = (SimpleElement) tObjse[i];
                parserSymmDecryptRespMsg(tSe);
            }

            tSe = null;
            tObjse = null;
            tRootse = null;
            // Releases the parser once the tree has been walked; the references are cleared just
            // before.
            vDOMParser.destroy();
            vDOMParser = null;


        } catch (IOException ex1) {
            throw new CSSException("");
        } finally {
            // The finally block closes the buffered reader, the stream reader and the caller's
            // stream, each on its own, so one failed close does not skip the others. Errors on
            // close are ignored.
            if (vBufferedReader != null) {
                try {
                    vBufferedReader.close();
                    vBufferedReader = null;
                } catch (IOException e) {
                    ;
                }
            }

            if (vInStreamReader != null) {
                try {
                    vInStreamReader.close();
                    vInStreamReader = null;
                } catch (IOException e) {
                    ;
                }
            }

            if (_in != null) {
                try {
                    _in.close();
                    _in = null;
                } catch (IOException e) {
                    ;
                }
            }
        }

        return vRespSet;
    }

    /**
     * Looks at the child elements of one record. A "name" element's text is Base64-decoded into
     * the file name, using the default charset. A "content" element's text is decoded into the raw
     * file bytes. Null entries and other tags are ignored.
     */
    private void parserSymmDecryptRespMsg(SimpleElement se) {
        Object[] vObjse = se.getChildElements();
        SimpleElement vSimElement = null;

        for (int j = 0; j < vObjse.length; j++) {
            vSimElement = (SimpleElement) vObjse[j];

            if (vSimElement != null) {
                if (vSimElement.getTagName().equals("name"))
                    setFileName(new String(Base64.decode(vSimElement.getText())));
                else if (vSimElement.getTagName().equals("content"))
                    setFilePlainData(Base64.decode(vSimElement.getText()));
            }
        }

        vSimElement = null;
        vObjse = null;
    }

    /**
     * Returns null for a blank folder, for a path that leaves the folder, or after a failed write.
     * Returns "" when no file name was recovered, and the file name after a successful write.
     */
    private String getFile(String strSaveFilePath) {
        String strSaveFileName = null;
        byte[]       byteSaveFileContent = null;
        String strSaveFileTotalPath = null;

        if (CommUtil.isNull(strSaveFilePath))
            return null;

        strSaveFileName = getFileName();
        byteSaveFileContent = getFilePlainData();

        // A blank recovered name stops here with "", before any path is built.
        if ((strSaveFileName == null) || (strSaveFileName.trim().length() == 0))
            return "";
        else if (strSaveFilePath.substring(strSaveFilePath.length() - 1).equals(
                    File.separator)) {
            // The folder already ends with a separator, so the name is appended directly: "/out/"
            // plus "a.txt" gives "/out/a.txt".
            strSaveFileTotalPath = new StringBuffer(strSaveFilePath).append(strSaveFileName)
                                                                    .toString();
        } else {
            // Otherwise one separator is inserted: "/out" plus "a.txt" also gives "/out/a.txt".
            strSaveFileTotalPath = new StringBuffer(strSaveFilePath).append(File.separator)
                                                                    .append(strSaveFileName)
                                                                    .toString();
        }

        // The file name comes from decrypted data and may contain ".." segments. A resolved path
        // outside the target folder is refused before anything is written.
        if (!isInsideFolder(strSaveFilePath, strSaveFileTotalPath)) {
            return null;
        }

        try {
        	// Writes the recovered bytes. A CSSException from the write becomes a null result,
        	// which SOF_DecryptFile reports as a write failure.
        	WSSignTools.writeByteToFile(strSaveFileTotalPath, byteSaveFileContent);
        } catch (CSSException e) {
            strSaveFileName = null;
        }

        return strSaveFileName;
}

    /**
     * Both paths are made canonical, which resolves "." and ".." segments. The folder gets a
     * trailing separator so that "/out" does not match "/outside/x". For folder "/out" and name
     * "../etc/x", the target resolves to "/etc/x", which does not start with "/out/", so the check
     * fails. An IOException while resolving also gives false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
/**
* 设置签名方法
* @param signMethod 签名方法标识 <BR>
*                           <PRE>
*					公共参数：								
*					SIGN_ALG_NONE				1001		NONE算法						
*					SIGN_ALG_SHA1_RSA			1002		SHA1RSA算法					
*					SIGN_ALG_SHA256_RSA			1003		SHA256RSA算法							
*					SIGN_ALG_SHA1_ZTRSA			1497		SHA1_ZTRSA算法	(暂不支持)			
*					SIGN_ALG_SHA256_ZTRSA		1498		SHA256_ZTRSA算法	(暂不支持)		
	*					OCSP证书：										
	*					SIGN_ALG_SHA1_MIXSM2		1553		SHA1_MIXSM2算法	(暂不支持)		
	*					SIGN_ALG_SHA256_MIXSM2		1554		SHA256_MIXSM2算法	(暂不支持)		
	*					SIGN_ALG_SHA1_RSAWITHSM1	1116		SHA1RSA与SM1混合算法(暂不支持)	
	*					SIGN_ALG_SHA1_SM2			1544		SHA1WithSM2算法			
	*					SIGN_ALG_SHA256_SM2			1545		SHA256WithSM2算法			
*				</PRE>
*				
* @throws SOR_NullPointerException
* @throws SOR_ParameterNotSupportException
*/
    public void SOF_SetSignMethod(int signMethod)
    throws  SOR_NullPointerException, SOR_ParameterNotSupportException {
    	// Only 0 is rejected locally. Any other value goes to the server, which decides whether it
    	// is supported.
    	if(signMethod == 0){
    		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
    	}
    	
        try {
            SetSignMethodRequestSet req = new SetSignMethodRequestSet();
            req.setSignMethod(String.valueOf(signMethod));
            
            // Failures are not thrown. The error code is stored in longErrCode, with -10700000
            // passed as the fallback for convertStr2Long. Neither error field is cleared on
            // success, so callers should read them only after a failure they can detect.
            ResponseSet response = client.requestWS(req);

            if (!(response instanceof WSResponseSet)) {
                longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            }

        } catch (CSSException e) {

            // A transport failure records both its code and its description; a server error
            // response above records only the code.
            longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
            strErrMsg = e.getDescription();

        } 
    }

    /**
* 获取签名方法
* @return String 成功时返回签名方法标识对应的算法名称，失败时返回 null
*  <BR>
 * <PRE>
 *					DESC_SCB2_ECB				101			SCB2_ECB算法						
 *					DESC_SCB2_CBC				102			SCB2_CBC算法						
 *					DESC_SF33_ECB				201			SF33_ECB算法				
 *					DESC_SF33_CBC				202			SF33_CBC算法						
 *					DESC_DES					301			DES算法						
 *					DESC_AES					302			AES算法						
 *					DESC_3DES					303			三重DES算法						
 *					<strong>公共参数：</strong>								
 *					SIGN_ALG_NONE				1001		NONE算法							
 *					SIGN_ALG_SHA1_RSA			1002		SHA1RSA算法						
 *					SIGN_ALG_SHA256_RSA			1003		SHA256RSA算法							
 *					SIGN_ALG_SHA1_ZTRSA			1497		SHA1_ZTRSA算法（暂不支持）				
 *					SIGN_ALG_SHA256_ZTRSA		1498		SHA256_ZTRSA算法（暂不支持）		
 *					<strong>OCSP证书：</strong>											
 *					SIGN_ALG_SHA1_MIXSM2		1553		SHA1_MIXSM2算法（暂不支持）			
 *					SIGN_ALG_SHA256_MIXSM2		1554		SHA256_MIXSM2算法（暂不支持）			
 *					SIGN_ALG_SHA1_RSAWITHSM1	1116		SHA1RSA与SM1混合算法（暂不支持）		
 *					SIGN_ALG_SHA1_SM2			1544		SHA1WithSM2算法				
 *					SIGN_ALG_SHA256_SM2			1545		SHA256WithSM2算法	
 *		
	 * </PRE>
 */
    public String SOF_GetSignMethod() {
        try {
            GetSignMethodRequestSet req = new GetSignMethodRequestSet();
            // The server returns the current method as a numeric identifier string.
            ResponseSet response = client.requestWS(req);

            if (response instanceof WSResponseSet) {
                // SOF_GetEncryptValues turns the identifier into a name. Identifiers it does not
                // know, such as 1544, also give null, the same as a failure.
                return SOF_GetEncryptValues(((WSResponseSet) response).getSignMethodData());
            } else {
                longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            }

        } catch (CSSException e) {

            longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
            strErrMsg = e.getDescription();

        } 

        return null;
    }
	 /**
     * 设置加密方法
     *
     * @param encryptMethod 加密方法标识 <BR>
     *                          <PRE>
                            DESC_SCB2_ECB				101			SCB2_ECB算法						
                            DESC_SCB2_CBC				102			SCB2_CBC算法						
                            DESC_SF33_ECB				201			SF33_ECB算法					
                            DESC_SF33_CBC				202			SF33_CBC算法						
                            DESC_DES					301			DES算法						
                            DESC_AES					302			AES算法						
                            DESC_3DES					303			三重DES算法						
   * </PRE>
                             *
     * @throws SOR_ParameterNotSupportException
 * @throws SOR_NullPointerException 
     */
    public void SOF_SetEncryptMethod(int encryptMethod)
    throws SOR_ParameterNotSupportException, SOR_NullPointerException {
    	// Same contract as SOF_SetSignMethod: 0 is rejected here, other values are left to the
    	// server, and failures are only recorded in the error fields.
    	if(encryptMethod == 0){
    		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
    	}
    	
        try {
        	SetEncryptMethodRequestSet req = new SetEncryptMethodRequestSet();
            req.setEncryptMethod(String.valueOf(encryptMethod));            
            ResponseSet response = client.requestWS(req);
            if (!(response instanceof WSResponseSet)) {
                longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            }

        } catch (CSSException e) {

            longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
            strErrMsg = e.getDescription();

        } 
    }
    
    /**
     * 获取加密方法
     *
     * @return 成功时返回加密方法标识对应的算法名称，失败时返回 null <BR>
     *<PRE>
						DESC_SCB2_ECB				101			SCB2_ECB算法						
						DESC_SCB2_CBC				102			SCB2_CBC算法						
						DESC_SF33_ECB				201			SF33_ECB算法					
						DESC_SF33_CBC				202			SF33_CBC算法						
						DESC_DES					301			DES算法						
						DESC_AES					302			AES算法						
						DESC_3DES					303			三重DES算法						
   * </PRE>
                            	
     */
    public String SOF_GetEncryptMethod() {
        try {
            GetEncryptMethodRequestSet req = new GetEncryptMethodRequestSet();
            ResponseSet response = client.requestWS( req);
            if (response instanceof WSResponseSet) {
                // Uses the same identifier-to-name table as SOF_GetSignMethod, so, for example,
                // "303" is reported as "DESede".
                return  SOF_GetEncryptValues(((WSResponseSet) response).getEncryptMethodData());
            } else {
                longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            }
        } catch (CSSException e) {
            longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
            strErrMsg = e.getDescription();
        } 
        return null;
    }

    /**
	* 获取中间件签名、加密证书
	* @param certUsage 用途标识    1 验签证书  2 加密证书
	*
     * @return <pre>正确时，返回base64EncodeCert编码证书数据
	* </pre>
     * @throws SOR_ParameterNotSupportException
	*/
    public String SOF_GetServerCertificate(int certUsage)
    throws SOR_ParameterNotSupportException {
    	// Only 1 and 2 are accepted; the value is sent to the server as a string.
    	if(certUsage !=1 && certUsage != 2 ){
    		throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
    	}
    	
        try {
        	GetServerCertificateRequestSet req = new GetServerCertificateRequestSet();
            req.setCertUsage(String.valueOf(certUsage));
            ResponseSet response = client.requestWS(req);
            if (response instanceof WSResponseSet) {

                return ((WSResponseSet) response).getServerCertificateData();
            } else {
                longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
                // Unlike the other methods, this records a description from the error table as
                // well as the numeric code.
                strErrMsg = errprocess.getErrDesc(response.getErrCode(), ErrorProcess.vDefServerInfo);
            }

        } catch (CSSException e) {
            longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
            strErrMsg = e.getDescription();
        } 
        return null;
    }

    /**
* 产生随机数
* @param len 随机数的长度，大于等于1
*
* @return String 返回随机数
* @throws SOR_ParameterNotSupportException 
*/
public String SOF_GenRandom(int len)
throws SOR_RandomNumberException, SOR_Base64Exception, SOR_ParameterNotSupportException {
	// Lengths below 1 are rejected. The length goes to ds.generateRandom, and the result is
	// returned Base64-encoded, not as raw bytes.
	if (len <1){
		throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
	}
	// A null result is the only failure signal checked here, and it raises
	// SOR_RandomNumberException.
	byte[] data = ds.generateRandom(len);
	if(data == null){
		throw new SOR_RandomNumberException(errprocess.getErrDesc("-90900008",ErrorProcess.vDefServerInfo));
	}
	String base64Data=null;
	try {
		base64Data=Base64.encodeBytes(data);
	} catch (Exception e) {
			LOGGER.error(errprocess.getErrDesc("-90900004", ErrorProcess.vDefServerInfo), e);
			throw new SOR_Base64Exception(errprocess.getErrDesc("-90900004", ErrorProcess.vDefServerInfo));
	}
	return base64Data;
		
}

    /**
     * 获取证书信息
     *
     * @param base64EncodeCert 待解析的证书
     * @param type             需要获取的字段的值
     * 							参数：								
								CERT_INFO_VERSION								证书版本
								CERT_INFO_SERIALNUMBER							证书序列号					
								CERT_INFO_ISSUER								证书颁发者
																(返回不为GBK编码字符串时，使用base64编码)						
								CERT_INFO_NOTBEFORE								生效时间						
								CERT_INFO_NOTAFTER								失效时间						
								CERT_INFO_SUBJECT								证书持有者
ISSURER,SUBJECT同时设置后，返回值为证书持有者(返回不为GBK编码字符串时，使用base64编码									
								CERT_INFO_SIGNALG								签名算法
								CERT_INFO_SIGNVALUE								签名值						
								CERT_INFO_PUBLICKEYPARAM						公钥参数
								CERT_INFO_PUBLICKEY								公钥
								CERT_INFO_KEYALG								密钥算法
								CERT_INFO_KEYUSAGE								密钥用法					
								CERT_INFO_AUTHORITYKEYIDENTIFIER				授权密钥标识					
								CERT_INFO_SUBJECTKEYIDENTIFIER					主题密钥标识					
								CERT_INFO_SUBJECTALTNAME						使用者备用名称					
								CERT_INFO_CERTIFICATEPOLICIES					证书策略
								CRL_INFO_CRLDISTRIBUTIONPOINTS					CRL分布点
								自定义OID自定义OID（如1.2.1.1）											 					
								CERT_INFO_ISSUER_CONTEXT						颁发者
							证书拓展项信息内容							

* @return String 返回证书信息
* @throws SOR_NullPointerException 
*/
public String SOF_GetCertInfo(String base64EncodeCert, int type)
throws SOR_NullPointerException, SOR_ParameterNotSupportException, SOR_CertEncodeException, SOR_GetCertInfoException {
	// The certificate is required. The type must fall between 1 and 40, as checked by verifyType.
	if(base64EncodeCert == null || base64EncodeCert.equals("")){
		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}
	if(!verifyType(type)){
		throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
	}
	try {
   	  GetCertInfoRequestSet req = new GetCertInfoRequestSet();
        req.setBase64EncodeCert(base64EncodeCert);
        req.setType(String.valueOf(type));
        ResponseSet response = client.requestWS(req);
        // When the server response is not a WSResponseSet, one specific code selects
        // SOR_CertEncodeException and every other code selects SOR_GetCertInfoException.
        if (!(response instanceof WSResponseSet)) {
            longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            if(longErrCode == 90900004){
           	 throw new SOR_CertEncodeException(errprocess.getErrDesc(response.getErrCode(), ErrorProcess.vDefServerInfo));
            }else{
           	 throw new SOR_GetCertInfoException(errprocess.getErrDesc(response.getErrCode(), ErrorProcess.vDefServerInfo));
            }   
        } 
        String base64CertInfo = ((WSResponseSet) response).getCertInfo();
		// The field arrives Base64-encoded and is decoded into a default-charset string before it
		// is returned.
		return new String(Base64.decode(base64CertInfo));
    } catch (CSSException e) {
        // A transport failure records its code and description, then always becomes
        // SOR_GetCertInfoException with a fixed code.
        longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        strErrMsg = e.getDescription();
        throw new SOR_GetCertInfoException(errprocess.getErrDesc("90900009",ErrorProcess.vDefServerInfo));
    } 		
}

/**
 * 通过oid 获取证书信息
 *
 * @param base64EncodeCert 待解析的证书
 * @param oid              证书拓展域oid
 * @return String 返回证书信息
 * @throws SOR_NullPointerException 
*/
public String SOF_GetCertInfoByOid(String base64EncodeCert, String oid)
throws  SOR_NullPointerException, SOR_CertEncodeException, SOR_GetCertInfoException{
	// Both the certificate and the OID are required. The OID itself is not checked and goes to the
	// server as given.
	if(base64EncodeCert == null || base64EncodeCert.equals("") || oid == null || oid.equals("")){
		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}
	
	try {
   	  GetCertInfoByOidRequestSet req = new GetCertInfoByOidRequestSet();
        req.setBase64EncodeCert(base64EncodeCert);
        req.setOid(oid);
        ResponseSet response = client.requestWS(req);
        // Errors are mapped the same way as in SOF_GetCertInfo, and the result is likewise decoded
        // from Base64.
        if (!(response instanceof WSResponseSet)) {
            longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            if(longErrCode == 90900004){
            	 throw new SOR_CertEncodeException(errprocess.getErrDesc(response.getErrCode(), ErrorProcess.vDefServerInfo));
             }else{
            	 throw new SOR_GetCertInfoException(errprocess.getErrDesc(response.getErrCode(), ErrorProcess.vDefServerInfo));
             }
            
        } 
       String base64CertInfo = ((WSResponseSet) response).getCertInfoByOid();
       return new String(Base64.decode(base64CertInfo));
    } catch (CSSException e) {
        longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        strErrMsg = e.getDescription();
        throw new SOR_GetCertInfoException(errprocess.getErrDesc("90900009",ErrorProcess.vDefServerInfo));
    } 		
}
/**
* pkcs7格式 签名
*
* @param inData 待签名的原文
* @return String 数字签名数据（正确时，返回符合WS-I规范的base64编码的签名）
 * @throws SOR_NullPointerException 
 * @throws SOR_SignatureException 
 * @throws SOR_NoSuchAlgorithmException 
 * @throws SOR_KeyStoreException 
 * @throws SOR_CertificateException 
 * @throws SOR_Pkcs7EncodeException 
 * @throws SOR_Pkcs7SignException 
 * @throws SOR_SignDataException 
*/
public String SOF_SignDataByP7(String inData)
throws SOR_NullPointerException, SOR_SignDataException, SOR_Pkcs7SignException,
SOR_Pkcs7EncodeException, SOR_CertificateException, SOR_KeyStoreException, 
SOR_NoSuchAlgorithmException, SOR_SignatureException {
	if(inData == null || inData.equals("")){
		throw  new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}
	
	// Produces an attached PKCS#7 signature over the text's default-charset bytes. A null result
	// is the failure signal.
	String signed = ds.attachSign("", inData.getBytes());
	if (signed != null) {
		return signed;
	} else {
		// The DSign error code is kept in longErrCode and picks the exception type. Codes not
		// listed fall back to SOR_Pkcs7SignException with the same fixed description as the first
		// case.
		longErrCode = ds.getErrorCode();
		if( longErrCode == 10701003){
			throw new SOR_Pkcs7SignException(errprocess.getErrDesc("90900020", ErrorProcess.vDefServerInfo));
		}else if(longErrCode == 10440005 ){
			 throw new SOR_Pkcs7EncodeException(errprocess.getErrDesc(String.valueOf(longErrCode),
		    		   		ErrorProcess.vDefServerInfo));
		}else if(longErrCode == 10480009){
			throw new SOR_CertificateException(errprocess.getErrDesc(String.valueOf(longErrCode),
	   		   						ErrorProcess.vDefServerInfo));
		}else if(longErrCode == 10480004){
			throw new SOR_KeyStoreException(errprocess.getErrDesc(String.valueOf(longErrCode),
	   						ErrorProcess.vDefServerInfo));
		}else if(longErrCode == 10701002){
			throw new SOR_NoSuchAlgorithmException(errprocess.getErrDesc(String.valueOf(longErrCode),
	   						ErrorProcess.vDefServerInfo));
		}else{
			throw new SOR_Pkcs7SignException(errprocess.getErrDesc("90900020", ErrorProcess.vDefServerInfo));
		}
	    }

}
/**
* @param pkcs7SignData   pkcs7格式的签名数据
* @return boolean 验签结果 true：成功 false：失败
* @throws SOR_VerifySignDataException 
* @throws SOR_NullPointerException 
* @throws SOR_CRLException 
*/
public boolean SOF_VerifySignedDataByP7(String pkcs7SignData)
throws SOR_NullPointerException, SOR_VerifySignDataException, SOR_Pkcs7EncodeException, SOR_Pkcs7VerifySignException, SOR_CRLException, SOR_NoSuchAlgorithmException, SOR_CertificateException {

	// The signed data is required. Its bytes are passed unchanged to verifyAttachedSign.
	if(pkcs7SignData== null || pkcs7SignData.equals("")){
		throw  new SOR_NullPointerException(errprocess.getErrDesc(	"-90900001",ErrorProcess.vDefServerInfo));
    }
	
	long verifyResult = ds.verifyAttachedSign(pkcs7SignData.getBytes());
	// Only 0 means valid. Every other result throws an exception chosen by the DSign error code,
	// so false is never returned.
	if (0 == verifyResult){
		return true;
	}else  {
		longErrCode = ds.getErrorCode();
        if(longErrCode == 10702027 ){
             throw new SOR_Pkcs7VerifySignException(errprocess.getErrDesc(String.valueOf(longErrCode),
			   		ErrorProcess.vDefServerInfo));
        }else if(longErrCode == 10440005){
			throw new SOR_Pkcs7EncodeException(errprocess.getErrDesc(String.valueOf(longErrCode),
   						ErrorProcess.vDefServerInfo));
			
		}else if(longErrCode == 10706280){
			throw new SOR_CRLException(errprocess.getErrDesc(String.valueOf(longErrCode),
   						ErrorProcess.vDefServerInfo));
			
		}else if(longErrCode == 10701002){
			throw new SOR_NoSuchAlgorithmException(errprocess.getErrDesc(String.valueOf(longErrCode),
   						ErrorProcess.vDefServerInfo));
		}else if(longErrCode == 10480009){
			throw new SOR_CertificateException(errprocess.getErrDesc(String.valueOf(longErrCode),
   						ErrorProcess.vDefServerInfo));
		}else{
			throw new SOR_VerifySignDataException(errprocess.getErrDesc("90900015", ErrorProcess.vDefServerInfo));
		}
	}
}

/**
* @param content      时间戳签名的原文
* @param tsResponseData  时间戳服务器的响应内容
* @return boolean  true：验证通过 false：验证不通过
* @throws SOR_NullPointerException 
* @throws SOR_VerifySignDataException 
* @throws SOR_InitException 
* @throws SOR_TsException 
*/
public boolean SOF_VerifyTimeStamp(String content, String tsResponseData)
throws SOR_NullPointerException, SOR_VerifySignDataException, SOR_InitException, SOR_TsException {

	// Both the content and the time-stamp response are required.
	if(content== null || content.equals("")|| tsResponseData == null || tsResponseData.equals("")){
		throw  new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
    }
   try{
	// This local client is a TSA client built from the config properties, not the WSClinet field
	// it shadows.
	TSAClient client = getTSAClient(cssconfigUrl);
	// All whitespace is removed before Base64 decoding, so line-wrapped input decodes the same as
	// a single-line string.
	TSAVerifyResult tsaResult=client.verifyTimeStamp(Base64.decode(tsResponseData.trim().replaceAll("\\s*","")));
	// The content is hashed with SHA1 over its default-charset bytes and compared, as hex, with
	// the data the verified time stamp carries. The two are equal only when the stamp was issued
	// for a SHA1 digest of exactly these bytes.
	String contentDigest=HelperUtil.bytesToHexString(SecurityUtil.doDigest(content.getBytes(), "SHA1"));
	String contentSign=HelperUtil.bytesToHexString(tsaResult.getData());
	// A null digest is replaced by "", so the comparison yields false instead of throwing.
	contentDigest=contentDigest != null ? contentDigest : "";
	if(!contentDigest.equals(contentSign)){
		return false;
	}else{
		return true;
	}
   }catch(IOException e){
		throw  new SOR_InitException(errprocess.getErrDesc("-90900002",ErrorProcess.vDefServerInfo));
   }catch(TSAException e){
	   // One TSA error code becomes SOR_VerifySignDataException; every other TSA error becomes
	   // SOR_TsException.
	   if(e.getCode().equals("10702005")){
		   throw  new SOR_VerifySignDataException(errprocess.getErrDesc("90900026",ErrorProcess.vDefServerInfo));
	   }else{
		   throw new SOR_TsException(errprocess.getErrDesc("90900027",ErrorProcess.vDefServerInfo));
	   }
   }
    catch(NoSuchAlgorithmException e){
		throw new SOR_TsException(errprocess.getErrDesc("90900027",ErrorProcess.vDefServerInfo));
}
	
}

/**
*@param pkcs7SignData  pkcs7格式的签名数据
*@param  type   需要获取的字段的值
* 			1：WS1_P7_DETACH 签名原文
*       	2：WS1_P7_CERT   签名证书
*       	3：WS1_P7_CERT_SIGNTIME 签名时间
* 返回结果
* 			成功获取时，返回String类型数据
* 			失败时，返回null
* 			说明：
* 			原文信息：类型为ws1_RawData结构（签名原文base64编码）
* 			证书信息：base64编码证书
* 			签名时间：如"20041007221220"
* @throws SOR_Pkcs7EncodeException 
* @throws SOR_CertificateException 
* @throws SOR_NullPointerException 
*/
public String  SOF_GetP7SignDataInfo( String pkcs7SignData, int type)
throws SOR_NullPointerException, SOR_ParameterNotSupportException, SOR_Pkcs7EncodeException, SOR_CertificateException{
	// Data is required and the type must be 1, 2 or 3.
	if(pkcs7SignData == null || pkcs7SignData.length() == 0){
		throw new SOR_NullPointerException(errprocess.getErrDesc(	"-90900001",ErrorProcess.vDefServerInfo));
	}
	
	if(  type != 1 && type != 2 && type != 3){
		throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
	}
	try {
		GetP7SignDataInfoRequestSet req = new GetP7SignDataInfoRequestSet();
    	req.setPkcs7SignData(pkcs7SignData);
        req.setType(String.valueOf(type));
          ResponseSet response = client.requestWS(req);
        // For an error response, one code selects SOR_Pkcs7EncodeException and all others
        // SOR_CertificateException. A transport failure also becomes SOR_CertificateException,
        // with a fixed code.
        if (!(response instanceof WSResponseSet)) {
            longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            if(longErrCode == 10440006){
            	throw new SOR_Pkcs7EncodeException(errprocess.getErrDesc(String.valueOf(longErrCode),
   		   						ErrorProcess.vDefServerInfo));
            }else{
            	throw new SOR_CertificateException(errprocess.getErrDesc(String.valueOf(longErrCode),
   		   						ErrorProcess.vDefServerInfo));
            }
            
        } 
       String  rnMessage =   ((WSResponseSet) response).getResultData();
       // Type 1 arrives Base64-encoded and is decoded into a default-charset string. Types 2 and 3
       // are returned exactly as received.
       if( 1 == type){
		       return new String(Base64.decode(rnMessage));
		    }else{
		        return rnMessage;
		    }
    } catch (CSSException e) {
        longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        strErrMsg = e.getDescription();
        throw new SOR_CertificateException(errprocess.getErrDesc("90900010",ErrorProcess.vDefServerInfo));
    } 
}

/**
* 产生时间戳签名请求
* @param inData     待签名数据
* @return  时间戳请求数据(base64格式编码)。
* @throws SOR_TsException 
* @throws SOR_Base64Exception 
* @throws SOR_HashException 
* @throws SOR_NullPointerException 
*/
public String SOF_CreateTimeStampRequest(String inData)
throws SOR_NullPointerException, SOR_HashException, SOR_Base64Exception, SOR_TsException {
	if(inData == null || inData.length() == 0){
		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}
	try {
		CreateTimeStampRequestRequestSet req = new CreateTimeStampRequestRequestSet();
		// Only the SHA1 digest of the data, Base64-encoded, is sent, never the data itself. The
		// service builds the time-stamp request from that digest.
		byte[] digestData=SecurityUtil.doDigest(inData.getBytes(), "SHA1");
		String base64DigestData=Base64.encodeBytes(digestData);
		// An empty encoding is treated as a Base64 failure before any request is sent.
		if(base64DigestData==null || base64DigestData.length()==0){
			throw new SOR_Base64Exception(errprocess.getErrDesc("-90900004", ErrorProcess.vDefServerInfo));
		}else{
			req.setPlainData((base64DigestData));
	          ResponseSet response = client.requestWS(req);
	        // Every error response becomes SOR_TsException described by the server's code. A
	        // missing SHA1 algorithm becomes SOR_HashException.
	        if (!(response instanceof WSResponseSet)) {
	            longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
	            	throw new SOR_TsException(errprocess.getErrDesc(String.valueOf(longErrCode),
	   		   						ErrorProcess.vDefServerInfo));          
	        } 
	        return ((WSResponseSet) response).getTimeStampRequest();           
		}
    } catch (CSSException e) {
        longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        strErrMsg = e.getDescription();
        throw new SOR_TsException(errprocess.getErrDesc("90900027",ErrorProcess.vDefServerInfo));
    }catch(NoSuchAlgorithmException e){
		throw new SOR_HashException(errprocess.getErrDesc("-90900009",ErrorProcess.vDefServerInfo));
}
}

/**
 * 产生时间戳签名响应
* @param inData  时间戳请求数据(base64格式编码)
* @return   时间戳响应数据
 * @throws SOR_SignDataException 
* @throws SOR_TsException 
* @throws SOR_NullPointerException 
*/
public String SOF_CreateTimeStampResponse(String inData)
throws SOR_NullPointerException, SOR_SignDataException, SOR_TsException {
	if(inData == null || inData.length() == 0){
		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}
	try {
		CreateTimeStampResponseRequestSet req = new CreateTimeStampResponseRequestSet();
		// The Base64 request is forwarded unchanged. SOF_CreateTimeStampRequest produces input in
		// this form.
		req.setTimeStampRequest(inData); 
       ResponseSet response = client.requestWS(req);
        if (!(response instanceof WSResponseSet)) {
            longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
            // One server code is reported as SOR_SignDataException; every other code becomes
            // SOR_TsException.
            if(longErrCode == 90900013){
                 throw   new SOR_SignDataException(errprocess.getErrDesc(String.valueOf(longErrCode),
		   						ErrorProcess.vDefServerInfo));
            }else{
            	throw new SOR_TsException(errprocess.getErrDesc(String.valueOf(longErrCode),
		   						ErrorProcess.vDefServerInfo));
            }
                 
         } 
      return ((WSResponseSet) response).getTimeStampResponse();           
    } catch (CSSException e) {
        longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
        strErrMsg = e.getDescription();
        throw new SOR_TsException(errprocess.getErrDesc("90900027",ErrorProcess.vDefServerInfo));
    } 
}
/**
* 获取时间戳请求相关信息
* @param  tsResponseData (base64格式编码)
* @param   type           1：Rn_Return-RESPONSE(base64编码的DER格式证书)
*         			2：Rn_Return-CERTRES(DER格式证书)
*        			3：Rn_Return-REQUEST(info信息)
*         @return  证书或信息字符串
* @throws SOR_ParameterNotSupportException 
* @throws SOR_TsException 
* @throws SOR_Base64Exception 
* @throws SOR_ParseException 
* @throws SOR_NullPointerException 
*/
public String SOF_GetTimeStampInfo(String tsResponseData,int type)
throws SOR_NullPointerException, SOR_ParameterNotSupportException, SOR_Base64Exception, SOR_ParseException, SOR_TsException{
	if(tsResponseData == null || tsResponseData.length() == 0){
		throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
	}   
	if(  type != 1 && type != 2 && type != 3){
		throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
	}
	try {
		GetTimeStampInfoRequestSet req = new GetTimeStampInfoRequestSet();
		// Stripping whitespace, decoding and then re-encoding both checks that the input is Base64
		// and sends it in a single normalised form. A null decode result raises
		// SOR_Base64Exception.
		byte[]  tsaData=Base64.decode(tsResponseData.trim().replaceAll("\\s*",""));
		if(tsaData==null){
			throw new SOR_Base64Exception(errprocess.getErrDesc("-90900004",ErrorProcess.vDefServerInfo));
		}
		req.setTimeStampResult(Base64.encodeBytes(tsaData));
		req.setType(String.valueOf(type));
       ResponseSet response = client.requestWS(req);
      if (!(response instanceof WSResponseSet)) {
          longErrCode = UtilTool.convertStr2Long(response.getErrCode(), -10700000L);
          // One server code is reported as a parse failure, and every other code as
          // SOR_TsException.
          if( longErrCode == 90900028){
        	  throw new SOR_ParseException(errprocess.getErrDesc(String.valueOf(longErrCode),
  		   						ErrorProcess.vDefServerInfo));
          }else{
        	  throw new SOR_TsException(errprocess.getErrDesc(String.valueOf(longErrCode),
  		   						ErrorProcess.vDefServerInfo));
          }
      } 
     String  rnMessage = ((WSResponseSet) response).getResultData();  
     // Only type 1 is Base64-decoded into text; types 2 and 3 are returned as received.
     if( type != 1 ){
	       return rnMessage;
	    }else{
	    	return  new String(Base64.decode(rnMessage));
	    }
  } catch (CSSException e) {
      longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
      strErrMsg = e.getDescription();
      throw new SOR_TsException(errprocess.getErrDesc("90900027",ErrorProcess.vDefServerInfo));
  } 
}

/**
 * Builds a new TSA client on each call from the properties held by the shared config. An
 * IOException from this step becomes SOR_InitException in SOF_VerifyTimeStamp.
 */
private TSAClient getTSAClient(String path) throws IOException{
	// the settings SOF_GetInstance loaded from path (a file, or a classpath resource)
	Properties configFileProp = config.getConfigFileProp();
	TSAClientFactory factory = TSAClientFactory.newInstance(configFileProp);
	TSAClient client= factory.getTSAClient();
	return client;
}

public String SOF_SignDataXML(String inData)
throws SOR_NullPointerException, SOR_XmlEncodeException, SOR_SignDataException, SOR_XmlSignException{
  // The data must be non-empty. Its default-charset bytes are given to ds for an attached XML
  // signature.
  if(inData == null || inData.length() < 1){
      throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
  }
  String retData = "";
  retData = ds.attachXMLSign("", inData.getBytes());
  if(retData != null && retData.length() > 0){
  	return retData;
  }else{
  	// Two codes mean XML encoding errors and one code means a signing failure. Every other code,
  	// including the one tested explicitly, becomes SOR_XmlSignException.
  	long errorCode = ds.getErrorCode();
  	String strErrorCode = String.valueOf(errorCode);
  	if(strErrorCode.equalsIgnoreCase("90900030") || strErrorCode.equalsIgnoreCase("90900031")){
  			throw new SOR_XmlEncodeException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
  	}else if(strErrorCode.equalsIgnoreCase("90900045")){
  		 throw new SOR_SignDataException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
  	}else if(strErrorCode.equalsIgnoreCase("90900044")){
		throw new SOR_XmlSignException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
	}else{
		throw new SOR_XmlSignException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
	}
  }    
}
	
public boolean SOF_VerifySignedDataXML(String inData)
throws SOR_NullPointerException, SOR_XmlEncodeException, SOR_XmlVerifySignException,SOR_VerifySignDataException{
  // The signed XML is required.
  if(inData == null || inData.length() < 1){
      throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
  }
  
  // Returns true only for 0. Three groups of codes raise three different exceptions. Any other
  // non-zero code returns false, which makes this the only verify method in the class that can
  // return false.
  long verifyResult = ds.verifyAttachedXMLSign(inData.getBytes());
  if (verifyResult == 0){
      return true;
  }else{
      long errorCode = ds.getErrorCode();
      String strErrorCode = String.valueOf(errorCode);
      if(strErrorCode.equalsIgnoreCase("90900030") || 
      		strErrorCode.equalsIgnoreCase("90900031") ||
      		strErrorCode.equalsIgnoreCase("90900032")){
      		throw new SOR_XmlEncodeException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
      }else if(strErrorCode.equalsIgnoreCase("90900033") || 
      		strErrorCode.equalsIgnoreCase("90900034") ||
      		strErrorCode.equalsIgnoreCase("90900035")){
      		throw new SOR_XmlVerifySignException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
      }else if(strErrorCode.equalsIgnoreCase("90900036") || strErrorCode.equalsIgnoreCase("90900037")){
      		throw new SOR_VerifySignDataException(errprocess.getErrDesc(String.valueOf(errorCode),ErrorProcess.vDefServerInfo));
      }
      return false;
  }
}

/**
 * The type must be between 1 and 6. The signed XML is Base64-encoded for transport.
 */
public  String SOF_GetXMLSignatureInfo(String XMLSignedData, short type)
throws SOR_NullPointerException, SOR_ParameterNotSupportException, SOR_XmlEncodeException, SOR_JDOMException, SOR_GetXMLSignInfoException {
	try{
        /** 检查输入参数 */
        if( (XMLSignedData == null) || (XMLSignedData.length() < 1) )
        {
            throw new SOR_NullPointerException(errprocess.getErrDesc("-90900001",ErrorProcess.vDefServerInfo));
        }

        if(type < 1 || type > 6)
            throw new SOR_ParameterNotSupportException(errprocess.getErrDesc("-90900007",ErrorProcess.vDefServerInfo));
        
	    WSParseXMLSignedDataRequestSet request = new WSParseXMLSignedDataRequestSet();
	    request.setBase64XMLSignedData(Base64.encodeBytes(XMLSignedData.getBytes()));
	    request.setType(type);
        ResponseSet response = client.requestWS(request);
        // Failure is judged by isSucceed() instead of the response type, and a successful response
        // is assumed to be a WSParseXMLSignedDataResponseSet.
        if (!response.isSucceed()){
        		String strErrorCode = response.getErrCode();
        		// The same code-to-exception table is applied to error responses here and to
        		// CSSException codes in the catch below, so both paths report a given code the
        		// same way. Codes not in the table become SOR_GetXMLSignInfoException.
        		if(strErrorCode.equalsIgnoreCase("90900030") || 
	          		strErrorCode.equalsIgnoreCase("90900031") ||
	          		strErrorCode.equalsIgnoreCase("90900032")){
	          		throw new SOR_XmlEncodeException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
	          }else if(strErrorCode.equalsIgnoreCase("90900033") || 
	          		strErrorCode.equalsIgnoreCase("90900034") ||
	          		strErrorCode.equalsIgnoreCase("90900035")){
	          		throw new SOR_JDOMException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
	          }else if(strErrorCode.equalsIgnoreCase("90900029")){
	          		throw new SOR_GetXMLSignInfoException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
	          }
        		throw new SOR_GetXMLSignInfoException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
        }
        String parsedInfo = ((WSParseXMLSignedDataResponseSet) response).getParsedInfo();
        return parsedInfo;
	}
	catch(CSSException e){
		String strErrorCode = e.getCode();
		if(strErrorCode.equalsIgnoreCase("90900030") || 
          		strErrorCode.equalsIgnoreCase("90900031") ||
          		strErrorCode.equalsIgnoreCase("90900032")){
          		throw new SOR_XmlEncodeException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
          }else if(strErrorCode.equalsIgnoreCase("90900033") || 
          		strErrorCode.equalsIgnoreCase("90900034") ||
          		strErrorCode.equalsIgnoreCase("90900035")){
          		throw new SOR_JDOMException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
          }else if(strErrorCode.equalsIgnoreCase("90900029")){
          		throw new SOR_GetXMLSignInfoException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
          }
        throw new SOR_GetXMLSignInfoException(errprocess.getErrDesc(strErrorCode,ErrorProcess.vDefServerInfo));
    }
}


/**
 * Maps a numeric identifier string to an algorithm name, covering the symmetric identifiers and
 * sign identifiers 1001 to 1003. For example, "303" gives "DESede" and "1002" gives "SHA1RSA".
 * Unknown identifiers give null, and a null argument throws NullPointerException.
 */
public String SOF_GetEncryptValues(String encrypt){
	if(encrypt.equals("101")){
		return "SCB2_ECB";
	}
	if(encrypt.equals("101")){
		return "SCB2_ECB";
	}
	if(encrypt.equals("102")){
		return "SCB2_CBC";
	}
	if(encrypt.equals("201")){
		return "SF33_ECB";
	}
	if(encrypt.equals("202")){
		return "SF33_CBC";
	}
	if(encrypt.equals("301")){
		return "DES";
	}
	if(encrypt.equals("302")){
		return "AES";
	}
	if(encrypt.equals("303")){
		return "DESede";
	}
	if(encrypt.equals("1001")){
		return "NONE";
	}
	if(encrypt.equals("1002")){
		return "SHA1RSA";
	}
	if(encrypt.equals("1003")){
		return "SHA256RSA";
	}
	return null;
}

/**
 * Integer form covering only sign identifiers 1001, 1002 and 1003. Every other value, including
 * the SM2 identifiers, gives null.
 */
public String  SOF_GetSignTypeValues(int sign){
	switch(sign){
		case 1001:
			return "NONE";
		case 1002:
			return "SHA1RSA";
		case 1003:
			return "SHA256RSA";
		default:
			return null;
	}
}

	/**
	 * The flag is shared by all instances. Setting it to false makes the next SOF_GetInstance_bak
	 * reload the configuration.
	 */
	public static boolean isIS_INITED() {
		return IS_INITED;
	}
	public static void setIS_INITED(boolean iSINITED) {
		IS_INITED = iSINITED;
	}
	/**
	 * Holds the last failure code recorded by methods that return null or void instead of
	 * throwing. Success does not reset it.
	 */
	public long getLongErrCode() {
		return longErrCode;
	}
	public void setLongErrCode(long longErrCode) {
		this.longErrCode = longErrCode;
	}
	/**
	 * The description that goes with longErrCode. It is only set on some failure paths, so it can
	 * be stale or null.
	 */
	public String getStrErrMsg() {
		return strErrMsg;
	}
	public void setStrErrMsg(String strErrMsg) {
		this.strErrMsg = strErrMsg;
	}
	public ResultSet getRs() {
		return rs;
	}
	public void setRs(ResultSet rs) {
		this.rs = rs;
	}
	public DSignClient getDsclient() {
		return dsclient;
	}
	public void setDsclient(DSignClient dsclient) {
		this.dsclient = dsclient;
	}
	public String getDigestAlgID() {
		return digestAlgID;
	}
	public void setDigestAlgID(String digestAlgID) {
		this.digestAlgID = digestAlgID;
	}
	public String getPlainData() {
		return plainData;
	}
	public void setPlainData(String plainData) {
		this.plainData = plainData;
	}
	public byte[] getPlainByteData() {
		return plainByteData;
	}
	public void setPlainByteData(byte[] plainByteData) {
		this.plainByteData = plainByteData;
	}
	public String getRndigestAlgID() {
		return rndigestAlgID;
	}
	public void setRndigestAlgID(String rndigestAlgID) {
		this.rndigestAlgID = rndigestAlgID;
	}
	/**
	 * Read by getFile during SOF_DecryptFile; parserSymmDecryptRespMsg fills it through the setter
	 * below.
	 */
	public byte[] getFilePlainData() {
		return filePlainData;
	}
	public void setFilePlainData(byte[] filePlainData) {
		this.filePlainData = filePlainData;
	}
	/**
	 * The recovered file name. getFile joins it to the output folder after checking that the
	 * result stays inside that folder.
	 */
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	/**
	 * Builds the strings "1" to "40" and tests membership, which amounts to accepting 1 to 40
	 * inclusive. For example, 40 passes, while 0 and 41 fail.
	 */
	private boolean verifyType(int type){
		List list = new ArrayList();
		for(int i = 1;i < 41;i++){
			list.add(String.valueOf(i));
		}
		return list.contains(String.valueOf(type));
	} 
}

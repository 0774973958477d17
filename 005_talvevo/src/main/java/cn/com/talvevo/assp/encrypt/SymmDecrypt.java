/*
 * Decrypts data through a remote service that uses a numbered symmetric key: the in-memory method
 * Base64-encodes the ciphertext into a request, sends it through the client and Base64-decodes the
 * plaintext it gets back. The file method reads Base64 text from a file, decodes it and decrypts
 * it through the in-memory method. It then parses the plaintext as XML whose elements carry a
 * Base64 file name and content, keeps both on the instance, and getFile writes that content under
 * a chosen folder. The Config is static and shared by all instances; it is loaded once until
 * reloadSymmDecrypt clears it. Both decrypt methods reset errorCode first, and callers read
 * errorCode and errorMessage after a null or nonzero result.
 */
package cn.com.talvevo.assp.encrypt;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.SymmDecryptClient;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleDOMParser;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;
import cn.com.talvevo.assp.dsign.DSignTools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SymmDecrypt {

    /**
     * Holds the name of the class that the static initializer at the end of this class loads by
     * name; it is set once, when the class is initialized.
     */
    public static final String       CLASS_NAME;
    /**
     * Shared by every instance, so only the first constructor call after a reset loads the file
     * given to it, and later paths are ignored.
     */
    private static Config            config                = null;
    private SymmDecryptClient        client;
    private String                   errorCode;
    private String                   errorMessage;

    /**
     * Starts as an empty string, so getFile returns "" if no file has been decrypted and parsed
     * yet.
     */
    private String                   fileName              = "";
    /**
     * Set only while parsing the decrypted XML; it stays null if no content element was found.
     */
    private byte[]                   filePlainData         = null;

    /**
     * If loadConfig throws, the client is still built with the instance that Config.getInstance
     * returned, and the static field is then cleared so that the next constructor call tries
     * loading again.
     */
    public SymmDecrypt(String filePath) {
        try {
            if (config == null) {
                config = Config.getInstance();
                config.loadConfig(filePath, false);
            }
        } catch (CSSException e) {
            System.out.println("Initinize Config occure error" + e.getMessage());
            client = new SymmDecryptClient(config);
            config = null;
            return;
        }
        client = new SymmDecryptClient(config);
    }

    /**
     * Clearing the shared config makes the next constructor load again from its own path; existing
     * instances keep the client they already hold.
     */
    public static void reloadSymmDecrypt() {
        config = null;
    }

    /**
     * 对称解密操作---从内存解密内存
     * 
     * @param symmKeyNo 对称密钥号 
     * @param encryptData 密文
     * @return 解密后的明文数据，如果为空则通过错误信息或信息码判错
     */
    public byte[] symmDecrypt(String symmKeyNo, byte[] encryptData) {
        // Clearing the previous error first matters because the check below treats any non-empty
        // code as a validation failure.
        this.errorCode = null;
        if (symmKeyNo == null || symmKeyNo.trim().length() == 0) {
            this.errorCode = "-10703202";
            this.errorMessage = "解密操作：对称密钥号不能为空";
        }
        // Both checks run, so if the key number and the data are both missing, the data error
        // overwrites the key error.
        if (encryptData == null || encryptData.length <= 0) {
            this.errorCode = "-10703203";
            this.errorMessage = "解密操作：加密数据不能为空";
        }
        if (this.errorCode != null && this.errorCode.trim().length() > 0) return null;

        SymmDecryptRequestSet request = new SymmDecryptRequestSet();
        request.setSymmKeyNo(symmKeyNo);
        // The service receives the ciphertext as Base64 text inside the XML request.
        request.setEncryptData(Base64.encodeBytes(encryptData));
        ResponseSet response = client.requestSymmDecrypt(request);
        // 判错处理
        if (response instanceof SymmDecryptResponseSet) {
            SymmDecryptResponseSet symmResponse = (SymmDecryptResponseSet) response;
            String plainData = symmResponse.getPlainData();
            // Only non-empty plaintext counts as success; an empty reply falls through and copies
            // the reply's error into this instance.
            if (plainData != null && plainData.length() > 0) { return Base64.decode(plainData); }
            this.errorCode = symmResponse.getErrorCode();
            this.errorMessage = symmResponse.getErrorMessage();
        } else {
            this.errorCode = response.getErrCode();
            this.errorMessage = response.getErrDesc();
        }
        return null;
    }

    /**
     * 对称解密操作---从文件解密，结果通过getFileName和getFilePlainData获取
     * 
	 * @param symmKeyNo 对称密钥号
	 * @param strFileNameIn 密文文件名，包含路径
     * @return 成功返回0，否则返回错误码，可通过错误信息或信息码判错
     */
    public long symmDecrypt(String symmKeyNo, String strFileNameIn) {
    	// The method returns 0 on success; otherwise it returns the error code converted to a
    	// number.
    	long lRtnValue = 0;
        this.errorCode = null;
        if (symmKeyNo == null || symmKeyNo.trim().length() == 0) {
            this.errorCode = "-10703202";
            this.errorMessage = "解密操作：对称密钥号不能为空";
        }
        // An empty file name replaces a key-number error if both checks fail.
        if (CommUtil.isNull(strFileNameIn)) {
            this.errorCode = "-10703215";
            this.errorMessage = "解密操作：加密结果文件不能为空";
        }
        if (this.errorCode != null && this.errorCode.trim().length() > 0) {
        	// The string code is turned into the numeric return value, with -10700000 passed as
        	// the fallback for the conversion.
        	lRtnValue = UtilTool.convertStr2Long(this.errorCode, -10700000L);
        	return lRtnValue; 
        }
        
        byte[] byteSignedFileInfoData 	= null;
        byte[] byteSaveFileContent 		= null;
        
        try {
            // The file is expected to hold Base64 text; it is decoded here, and the in-memory
            // method encodes it again for the request.
            byteSignedFileInfoData = DSignTools.readFile(strFileNameIn);
            byteSaveFileContent = symmDecrypt(symmKeyNo, Base64.decode(new String(byteSignedFileInfoData)));
            // The inner call reset errorCode, so any value here means the decryption failed, and
            // its code becomes the return value.
            if (this.errorCode != null && !"".equals(this.errorCode)) {
            	lRtnValue = UtilTool.convertStr2Long(this.errorCode, -10700000L);
            }
            else{
            	ByteArrayInputStream vByteArrayInputStream = null;
                vByteArrayInputStream = new ByteArrayInputStream(
                		byteSaveFileContent);
            	// The decrypted bytes are parsed as UTF-8 XML, which fills fileName and
            	// filePlainData; the ResponseSet that parserXML returns is not used.
            	parserXML(vByteArrayInputStream);
            }
         } catch (CSSException e) {
        	 // A read or parse failure is stored as the numeric code in string form, so
        	 // getErrorCode matches the returned value.
        	 lRtnValue = UtilTool.convertStr2Long( e.getCode(), -10700000L );
        	 this.errorCode = String.valueOf(lRtnValue);
        	 this.errorMessage = e.getDescription();
        }
		return lRtnValue;
    }

    /**
     * 解析响应报文
     * 
     * @param _in 输入流
     * @return ResponseSet 返回解析响应报文后保存结果的响应信息类
     * @throws CSSException
     */
    public ResponseSet parserXML(InputStream _in) throws CSSException {

        BufferedReader vBufferedReader 		= null;
        InputStreamReader vInStreamReader 	= null;
        // Nothing is added to this object here; the parsed results go into this instance's
        // fileName and filePlainData fields.
        ResponseSet vRespSet 				= new ResponseSet();
        SimpleDOMParser vDOMParser 			= null;

        try {
            vInStreamReader = new InputStreamReader(_in, "UTF-8");
            vBufferedReader = new BufferedReader(vInStreamReader);
            vDOMParser = new SimpleDOMParser();
            SimpleElement tRootse = vDOMParser.parse(vBufferedReader);
            SimpleElement tSe = null;
            // Each child of the root element is handed to parserSymmDecryptRespMsg, so if there
            // are several children, the later ones overwrite the file name and content set by
            // earlier ones.
            Object[] tObjse = tRootse.getChildElements();
            for (int i = 0; i < tObjse.length; i++) {
                tSe = (SimpleElement) tObjse[i];
                parserSymmDecryptRespMsg( tSe );
            }
            tSe = null;
            tObjse = null;
            tRootse = null;

            vDOMParser.destroy();
            vDOMParser = null;
            
        } catch (java.io.IOException ex1) {
            // Any I/O failure, including an unsupported encoding, is turned into a CSSException
            // with an empty message.
            throw new CSSException("");
        } finally {
            // Each stream is closed in turn and close errors are ignored, so the parsed result is
            // still returned; the caller's input stream is closed as well.
            if( vBufferedReader != null ){
				try {
					vBufferedReader.close();
					vBufferedReader = null;
				} catch (IOException e) {
				}
            }
            if( vInStreamReader != null ){
				try {
					vInStreamReader.close();
					vInStreamReader = null;
				} catch (IOException e) {
				}
            }
            if( _in != null ){
				try {
					_in.close();
					_in = null;
				} catch (IOException e) {
				}
            }
        }

        return vRespSet;
    }

    /**
	 * 解析响应XML，获取源文件名及原文数据
	 * 
	 * @param se 文件信息元素
	 */
    private void parserSymmDecryptRespMsg(SimpleElement se) {

        Object [] vObjse 			= null;
    	vObjse = se.getChildElements();
        SimpleElement vSimElement 	= null;
    	// Elements are matched by exact tag name; null entries and other tags are skipped.
    	for (int j = 0; j < vObjse.length; j++) {
			vSimElement = (SimpleElement) vObjse[j];
			if (vSimElement != null) {
                if (vSimElement.getTagName().equals( "name" )) {
                    // The name is decoded from Base64 and converted to text with the platform
                    // default charset.
                    this.setFileName( new String(Base64.decode(vSimElement.getText())) );
                } else if (vSimElement.getTagName().equals( "content" )) {
                    this.setFilePlainData( Base64.decode( vSimElement.getText() ) );
                }
			}
		}
    	vSimElement = null;
    	vObjse = null;
    }  
    
    /**
	 * 将解密得到的文件保存到指定目录
	 * 
	 * @param strSaveFilePath
	 *            文件保存目录
	 * @return 保存的文件名；目录为空返回null，文件名为空返回空串，保存失败返回null
	 */
    public String getFile( String strSaveFilePath ){
        
		String strSaveFileName 					= null;
		byte[] byteSaveFileContent 				= null;
    	String strSaveFileTotalPath 			= null;
       
		if (CommUtil.isNull( strSaveFilePath )) {
			return null;
		}
    	
		// These values come from the last file decryption parsed by this instance.
		strSaveFileName 		= this.getFileName();
		byteSaveFileContent 	= this.getFilePlainData();
		
		if (strSaveFileName == null || strSaveFileName.trim().length()==0) {
			return "";
		}
		
    	//判断文件路径的最后一位是不是分隔符
		if (strSaveFilePath.substring(strSaveFilePath.length()-1).equals(File.separator)) {
			strSaveFileTotalPath 	= strSaveFilePath + strSaveFileName;
		} else {
			strSaveFileTotalPath 	= strSaveFilePath + File.separator +strSaveFileName;
		}
    	
    	// The file name comes from the decrypted data, so a name that resolves outside the folder,
    	// such as one containing "../", makes the method return null before anything is written.
    	if (!isInsideFolder(strSaveFilePath, strSaveFileTotalPath)) {
    		return null;
    	}
    	
    	try { 
    		DSignTools.writeByteToFile(strSaveFileTotalPath, byteSaveFileContent );
         } catch (CSSException e) {
        	 // A write failure gives null, the same result as an empty folder argument.
        	 strSaveFileName = null;
         }
           
        return strSaveFileName;
    }

    /**
     * 判断目标文件是否位于指定目录之内
     * 
     * @param strFolder 目录
     * @param strTarget 目标文件路径
     * @return 位于目录之内返回true
     */
    private static boolean isInsideFolder(String strFolder, String strTarget) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before the two paths are
            // compared.
            String basePath = new File(strFolder).getCanonicalPath();
            String targetPath = new File(strTarget).getCanonicalPath();
            // The trailing separator stops a sibling folder from matching by prefix; for example,
            // base "/data/out/" does not match "/data/out2/x".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // The length check rejects a target that resolves to the folder itself.
            return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
        } catch (IOException e) {
            return false;
        }
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * 获得解密原文数据对应的文件名
     * 
     * @return 文件名
     */
    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 获得解密原文数据
     * 
     * @return 原文数据
     */
    public byte[] getFilePlainData() {
        return this.filePlainData;
    }

    public void setFilePlainData(byte[] filePlainData) {
        this.filePlainData = filePlainData;
    }

    static Class responseParserClass;

    static {
        Class class1;
        // On the first initialization the field is still null, so the class is loaded by name; if
        // it is missing, class initialization fails with NoClassDefFoundError.
        if (responseParserClass == null) {
            try {
                class1 = Class.forName( "cn.com.talvevo.assp.css.util.parser.ResponseParser" );
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError( classnotfoundexception.getMessage() );
            }
            responseParserClass = class1;
        } else {
            class1 = responseParserClass;
        }
        CLASS_NAME = class1.getName();
    }
    
}

/*
 * Encrypts data through a remote service that uses a numbered symmetric key, either from memory to
 * memory or from one file to another. The in-memory method sends the plaintext as Base64 in a
 * request and decodes the Base64 ciphertext in the reply. The file method has DSignTools build XML
 * for the input file path, encrypts the bytes of that XML with the in-memory method, and writes
 * the ciphertext as Base64 text. That Base64 form is what SymmDecrypt's file method decodes before
 * decrypting. The Config is static and shared by all instances until reloadSymmEncrypt clears it,
 * and errors are left in errorCode and errorMessage for the caller to read.
 */
package cn.com.talvevo.assp.encrypt;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.SymmEncryptClient;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.dsign.DSignTools;

import java.util.ArrayList;

public class SymmEncrypt {

    private static Config       config = null;
    private SymmEncryptClient   client;
    private String              errorCode;
    private String              errorMessage;

    /**
     * The shared config is stored only after loadConfig succeeds, so a failed load leaves it null
     * and the next constructor call tries again; this client still gets the instance returned by
     * getInstance.
     */
    public SymmEncrypt(String filePath) {
        Config cfg = config;
        try {
            if (cfg == null) {
                cfg = Config.getInstance();
                cfg.loadConfig(filePath, false);
                config = cfg;
            }
        } catch (CSSException e) {
            System.out.println("Initinize Config occure error" + e.getMessage());
        }
        client = new SymmEncryptClient(cfg);
    }

    public static void reloadSymmEncrypt() {
        config = null;
    }

    /**
     * 对称加密操作---内存加密内存
     * 
     * @param symmKeyNo 对称密钥号
     * @param plainData 加密原文数据
     * @return 加密后的密文数据，如果为空则通过错误信息或信息码判错
     */
    public byte[] symmEncrypt(String symmKeyNo, byte[] plainData) {
        // Resetting the error lets the check below tell a fresh validation failure from an error
        // left by a previous call.
        this.errorCode = null;
        if (symmKeyNo == null || symmKeyNo.trim().length() == 0) {
            this.errorCode = "-10703200";
            this.errorMessage = "加密操作：对称密钥号不能为空";
        }
        // If the key number and the plaintext are both missing, the plaintext error is the one
        // that is kept.
        if (plainData == null || plainData.length <= 0) {
            this.errorCode = "-10703201";
            this.errorMessage = "加密操作：加密原文数据不能为空";
        }
        if (this.errorCode != null && this.errorCode.trim().length() > 0) return null;

        SymmEncryptRequestSet request = new SymmEncryptRequestSet();
        request.setSymmKeyNo(symmKeyNo);
        request.setPlainData(Base64.encodeBytes(plainData));
        ResponseSet response = client.requestSymmEncrypt(request);
        // 判错处理
        if (response instanceof SymmEncryptResponseSet) {
        	SymmEncryptResponseSet symmResponse = (SymmEncryptResponseSet) response;
            String encryptData = symmResponse.getEncryptData();
            // Text made only of whitespace counts as failure, and the reply's error code and
            // message are copied into this instance.
            if (encryptData != null && encryptData.trim().length() > 0) { return Base64.decode(encryptData); }
            this.errorCode = symmResponse.getErrorCode();
            this.errorMessage = symmResponse.getErrorMessage();
        } else {
            this.errorCode = response.getErrCode();
            this.errorMessage = response.getErrDesc();
        }
        return null;
    }

	/**
     * 对称加密操作---文件加密文件
     * 
     * @param symmKeyNo 对称密钥号
     * @param strFileNameIn 加密原文文件名，包含路径
     * @param strFileNameOut 加密结果保存文件名
     * @return 成功返回空串，失败返回null，可通过错误信息或信息码判错
     */
    public String symmEncrypt(String symmKeyNo, String strFileNameIn, String strFileNameOut) {
        this.errorCode = null;
        if (symmKeyNo == null || symmKeyNo.trim().length() == 0) {
            this.errorCode = "-10703200";
            this.errorMessage = "加密操作：对称密钥号不能为空";
        }
        if (CommUtil.isNull(strFileNameIn)) {
            this.errorCode = "-10703214";
            this.errorMessage = "加密操作：加密原文文件不能为空";
        }
        if (this.errorCode != null && this.errorCode.trim().length() > 0) return null;
        
        // A one-element list holding the input path is what the XML builder takes; "F" is passed
        // to it as given.
        ArrayList alData			= new ArrayList();
        alData.add(strFileNameIn);
        
        byte[] symmEncryptResult	= null;
        try {
        	// 和--生成签名文件方法类似
        	symmEncryptResult		= symmEncrypt (symmKeyNo, DSignTools.generateSignDataXmlSB(
        	        alData, "F").toString().getBytes());
        	// The in-memory call reset errorCode, so any value here means encryption failed, and
        	// nothing is written.
        	if (this.errorCode != null && !"".equals(this.errorCode)) {
        		return null;
        	}
        	else{
        		//保存文件	
        		if (strFileNameOut == null || strFileNameOut.length() == 0) {
                	return null;
            	}
        		// The output file holds the ciphertext as Base64 text, not raw bytes.
        		DSignTools.writeByteToFile(strFileNameOut, Base64.encode(symmEncryptResult));
            	return ""; 
        	}
        	
         } catch (CSSException e) {
        	// Unlike the decrypt side, the exception's code is stored exactly as given, without a
        	// numeric conversion.
        	this.errorCode = e.getCode();
        	this.errorMessage = e.getDescription();
        	return null;
         }
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}

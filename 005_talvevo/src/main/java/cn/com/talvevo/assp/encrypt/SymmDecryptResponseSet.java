/*
 * Reply from the decrypt service, holding the decrypted data text, an error code and an error
 * message.
 */
package cn.com.talvevo.assp.encrypt;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.ResponseSet;

public class SymmDecryptResponseSet extends ResponseSet {

	private static final long serialVersionUID = 5462084431837225751L;
	
	private String decryptData;

	private String errorCode;
	
	private String errorMessage;

	public String getDecryptData() {
		return decryptData;
	}

	public void setDecryptData(String decryptData) {
		this.decryptData = decryptData;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * When an error code is set, the message is looked up from ErrorProcess by that code and the
	 * stored message is ignored; the stored message is returned only when the code is null or
	 * empty.
	 */
	public String getErrorMessage() {
		if( ( this.errorCode != null ) && ( this.errorCode.length() > 0) ){
			return ErrorProcess.getInstance().getErrDesc( this.errorCode, ErrorProcess.vDefServerInfo );
		}
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
  
	
}

/*
 * Reads the response to an envelope request into a response set for service type 3, accepting both
 * the plain and the signed-envelope tag names for the result and for the data.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.EncryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

/**
 * <p> Description: 打不带签名信封服务应答报文解析对象</p>
 */
public class EncryptEnvelopXMLResponseParser extends XMLResponseParser {
	/**
	 *构造打不带签名信封应答报文解析对象
	 */
	public EncryptEnvelopXMLResponseParser() {
		super();
	}
	
	/**
	 * 解析打不带签名信封服务应答报文
	 * @param _selement 应答报文根节点<code>SimpleElement</code>对象 
	 * @return 应答报文封装对象，<code>EncryptEnvelopResponseSet</code>
	 */
	protected ResponseSet parse(SimpleElement _selement) throws IOException {
		SimpleElement vSimElement;
		String tStr;
		EncryptEnvelopResponseSet response = new EncryptEnvelopResponseSet("1.0");
		response.setSvcType(3);
		Object[] vObjse = _selement.getChildElements();
		vSimElement = null;
		for(int j=0; j<vObjse.length;j++){
			vSimElement=(SimpleElement)vObjse[j];
			tStr=null;
			if(vSimElement!=null){
				if(vSimElement.getTagName().equals("doEnvelopResult")||vSimElement.getTagName().equals("doDSignEnvelopResult")){
					tStr = vSimElement.getAttribute("status");
					// Only a case-insensitive 'true' status counts as success; a failure copies
					// the error attributes and returns before any later child is read.
					boolean tBoolResult = (new Boolean(tStr)).booleanValue();
					response.setSucceed(tBoolResult);
					if(tBoolResult==false){
						tStr = vSimElement.getAttribute("errcode");
						response.setErrorCode(tStr);
						tStr = vSimElement.getAttribute("errdesc");
						response.setErrorMessage(tStr);
						return response;
					}	
				}else if(vSimElement.getTagName().equals("EnvelopData")||vSimElement.getTagName().equals("DSignData")){		
					// The envelope data is passed on as a reader over the element's text.
					response.setEnvelopDataReader(vSimElement.getReader4Text());						
				}else{
					// Any other child tag sets this error code and message, but the loop keeps
					// going and the success flag is not changed.
					response.setErrorCode("-10701008");
					response.setErrorMessage("解析打不带签名信封应答报文具体内容时出错");
				}
			}
		} 
		return response;
	}
}

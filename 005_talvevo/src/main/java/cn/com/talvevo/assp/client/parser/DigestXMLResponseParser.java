/*
 * Maps the root element of a digest response to a response set for service type 5, holding the
 * status, any error details and the digest bytes.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.DigestResponseSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

/**
 * <p> Description: 获取摘要服务应答报文解析对象</p>
 */
public class DigestXMLResponseParser extends XMLResponseParser {
	/**
	 *构造获取摘要应答报文解析对象
	 */
	public DigestXMLResponseParser() {
		super();
	}
	
	/**
	 * 解析获取摘要服务应答报文
	 * @param _selement  应答报文根节点<code>SimpleElement</code>对象
	 * @return 应答报文封装对象，<code>DigestResponseSet</code>
	 */
	protected ResponseSet parse(SimpleElement _selement) throws IOException {
		SimpleElement vSimElement=null;;
		String tStr;
		DigestResponseSet _response = new DigestResponseSet("1.0");
		_response.setSvcType(5);
		Object[] vObjse = _selement.getChildElements();
		for(int j=0;j<vObjse.length;j++){
			vSimElement=(SimpleElement)vObjse[j];
			tStr=null;
			if(vSimElement!=null){
				if(vSimElement.getTagName().equals("doDigestResult")){
					tStr = vSimElement.getAttribute("status");
					// Success requires the status to be 'true' in any case; otherwise the error
					// attributes are copied and parsing stops at this child.
					boolean tBoolResult = (new Boolean(tStr)).booleanValue();
					_response.setSucceed(tBoolResult);

					if(tBoolResult==false){
						tStr = vSimElement.getAttribute("errcode");	
						_response.setErrorCode(tStr);
						tStr = vSimElement.getAttribute("errdesc");
						_response.setErrorMessage(tStr);
						return _response;
					}
				}else if(vSimElement.getTagName().equals("DigestData")){					
					String plaintext = vSimElement.getText();
					// The digest text is stored as its bytes in the platform default charset, with
					// no further decoding.
					_response.setDigestedData(plaintext.getBytes());
				}else{
					// Other tags set this code and message without changing the success flag, and
					// scanning goes on.
					_response.setErrorCode("-10706101");
					_response.setErrorMessage("解析摘要应答报文具体内容时出错");
				}
			}
		}
		vSimElement=null;
		vObjse = null;
		return _response;
	}
	

}

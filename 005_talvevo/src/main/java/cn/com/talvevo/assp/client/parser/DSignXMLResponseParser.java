/*
 * Turns the root element of a signing response into a signed-data response set tagged with service
 * type 1.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.DSignResponseSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

public class DSignXMLResponseParser extends XMLResponseParser {

	protected ResponseSet parse(SimpleElement _selement) throws IOException {
		SimpleElement vSimElement;
		String tStr;
		DSignResponseSet _response = new DSignResponseSet("1.0");
		_response.setSvcType(1);
		Object[] vObjse = _selement.getChildElements();
		vSimElement = null;
		for(int j=0; j<vObjse.length;j++){
			tStr=null;
			vSimElement=(SimpleElement)vObjse[j];
			if(vSimElement!=null){
				if(vSimElement.getTagName().equals("doDSignResult")){
					// Only a status equal to 'true', ignoring case, counts as success; a missing
					// or other value copies the error code and description and returns at once,
					// skipping later children.
					tStr = vSimElement.getAttribute("status");
					boolean tBoolResult = (new Boolean(tStr)).booleanValue();
					_response.setSucceed(tBoolResult);
					if(tBoolResult==false){
						tStr = vSimElement.getAttribute("errcode");
						_response.setErrorCode(tStr);
						tStr = vSimElement.getAttribute("errdesc");
						_response.setErrorMessage(tStr);
						return _response;
					}
				}else if(vSimElement.getTagName().equals("DSignData")){					
					// The signed data is passed on as a reader over the element text; children
					// with other tags are ignored.
					_response.setSignedDataReader(vSimElement.getReader4Text());	
				}
			}
		}
		return _response;
	}



}

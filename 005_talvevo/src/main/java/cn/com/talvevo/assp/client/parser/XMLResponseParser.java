/*
 * Turns a response XML document into a ResponseSet. A string is encoded as UTF-8 bytes and handed
 * to the stream form. The stream form decodes UTF-8, builds a tree with SimpleDOMParser and looks
 * only at the root's first child element. That child must be a Response element with a non-empty
 * svcid. The value errBussiness routes it to parserErrorRespMsg, and any other value goes to the
 * subclass's parse, so each concrete parser only handles the success payload.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ExceptionRespSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.parser.SimpleDOMParser;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 *@className XMLResponseParser.java
 *@description 解析XML文档
 */
public abstract class XMLResponseParser {
	

	
	public static final String CLASS_NAME = XMLResponseParser.class.getName();
    
	

    /**
     * 
     * @param _xmlStr String 响应报文字符串
     * @return responseSet 响应集合(ResponseSet)
     * @throws CSSException
     */
    public ResponseSet parserXML(String _xmlStr)throws CSSException {
    	
    	// Null, empty or all-whitespace input returns null rather than throwing, so callers must
    	// check the result.
    	if (_xmlStr == null || _xmlStr.trim().length() == 0){
    		
    		return null;
    		
    	}
		ByteArrayInputStream vByteArrayInputStream = null;
    	
    	try {
    		
			vByteArrayInputStream = new ByteArrayInputStream(_xmlStr.getBytes( "UTF-8" ));
			
		} catch (UnsupportedEncodingException e) {
			
			throw new CSSException("-10700000",e.getMessage(),e);
			
		}
		
        return parserXML(vByteArrayInputStream);
        
    }
	    
    
    /**
     * 
     * @param _in InputStream 响应报文字节流
     * @return responseSet 响应集合(ResponseSet)
     * @throws CSSException
     */
    public ResponseSet parserXML(InputStream _in) throws CSSException {
    	
        BufferedReader vBufferedReader = null;
    	SimpleElement tRootse;
    	SimpleElement tSe = null;
    	String tStr = null; 
		Object[] tObjse ;
		ResponseSet vRespSet = null;
		
		
		
		
		try{
			
			vBufferedReader = new BufferedReader(new InputStreamReader(_in ,"UTF-8"));
			SimpleDOMParser vDOMParser = new SimpleDOMParser();
			tRootse = vDOMParser.parse(vBufferedReader);
			tObjse = tRootse.getChildElements();
			
			// 只处理第一个子元素
			if(tObjse.length > 0){
				
				tSe = (SimpleElement) tObjse[0];
				
				// A first child with any other tag name fails with the same code -10700104 as a
				// missing svcid.
				if (tSe == null || !tSe.getTagName().equals("Response")){
					
					throw new CSSException("-10700104","报文中未取到服务请求ID！");
						
				}else {
					
					tStr = tSe.getAttribute("svcid");
					
					if (tStr == null || tStr.length() == 0) {
						
		  	        	throw new CSSException("-10700104","报文中未取到服务请求ID！");
		  	        	
		  	        }
		  	           
		  	        if (tStr.equals("errBussiness")){
						
		  	        	vRespSet = parserErrorRespMsg(tSe);
						
					} else {
						
						/****接口调用****/
						vRespSet = parse(tSe);
						
					}
		  	        
				}		
			}

            
			// This is still null when the root has no child elements.
			return vRespSet;
		
		
		}catch(IOException ex1){
			
			// An IOException from decoding, parsing or the subclass's parse is rethrown as a
			// CSSException built from an empty string.
			throw new CSSException("");
			
		}
    	
    }
    
	/**
	 * 
	 *@param _selement
	 *@return
	 *@description  异常情况拆包函数
	 */
	public ResponseSet parserErrorRespMsg(SimpleElement _selement) {
		
		// Every error response gets an ExceptionRespSet built with 0 and "1.0"; only its error
		// code comes from the document.
		ResponseSet _response = new ExceptionRespSet(0,"1.0");

		Object[] vObjse = _selement.getChildElements();
		
		SimpleElement vSimElement = null;
		
		

		// Each Exception child overwrites the error code, so with several the last one wins, and
		// with none the code is never set.
		for (int j = 0; j < vObjse.length; j++) {
			
			vSimElement = (SimpleElement) vObjse[j];
			
			String tStr = null;

			if ((vSimElement != null)
					&& (vSimElement.getTagName().equals("Exception"))) {
				//错误码
				tStr = vSimElement.getAttribute("errcode");
				
				_response.setErrorCode(tStr);

					
			}

		}
		return _response;
		
    }
    

	/**
	 *@param element  结果元素
	 *@return 
	 */

	protected abstract ResponseSet parse(SimpleElement element) throws IOException;


}

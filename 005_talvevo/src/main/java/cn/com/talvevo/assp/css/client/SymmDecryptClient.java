/*
 * Posts a request's XML to the server URL of the held Config and parses the XML reply into a
 * ResponseSet. A CSSException from sending or parsing is not rethrown; its code and description
 * are put on an otherwise empty ResponseSet, so callers check the error code.
 */
package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.communication.RequestClient;
import cn.com.talvevo.assp.css.util.RequestSet;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;

/**
 * 通用解密客户端方法类
 */
public class SymmDecryptClient {
	private Config config;
	
	public SymmDecryptClient(Config config){
		this.config = config;
	}
	
	/**
	 * 解密
	 */
	public ResponseSet requestSymmDecrypt(RequestSet request){
		String reqXML = request.toXMLString();
		
		// Created before the call so the error path has an object to fill; on success the parser's
		// result replaces it.
		ResponseSet response = new ResponseSet();
		String resStr = null;
		try {
			resStr = RequestClient.send(this.config.getServerUrl(), reqXML);
			ResponseParser parser = new ResponseParser();
			response = parser.parserXML(resStr);
		} catch (CSSException e) {
			response.setErrCode(e.getCode());
			response.setErrDesc(e.getDescription());
			System.out.println("Send request to server or parse response occure error"+e.getDescription());
			return response;
		}
		return response;
	}
}

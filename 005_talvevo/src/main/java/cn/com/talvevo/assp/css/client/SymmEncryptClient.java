/*
 * Posts a request's XML to the server URL of the held Config and returns the parsed ResponseSet.
 * Failures do not propagate: a CSSException from sending or parsing becomes an error code and
 * description on an empty ResponseSet.
 */
package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.communication.RequestClient;
import cn.com.talvevo.assp.css.util.RequestSet;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;

/**
 * 通用加密客户端方法类
 */
public class SymmEncryptClient{
	public Config config;
	
	/**
	 * 构造方法
	 */
	public SymmEncryptClient(Config config){
		this.config = config;
	}
	
	/**
	 * 加密
	 * @return 解析后的服务器响应，出错时带有错误码和错误描述
	 */
	public ResponseSet requestSymmEncrypt(RequestSet request){
		String reqXML = request.toXMLString();
		
		// Needed for the error path only; a successful parse returns a new object from the parser
		// instead.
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

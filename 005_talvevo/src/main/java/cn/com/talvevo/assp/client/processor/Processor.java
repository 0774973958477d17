package cn.com.talvevo.assp.client.processor;

import cn.com.talvevo.assp.client.request.RequestSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 
  * @description 发送请求接口
 */
public interface Processor {

	/**
	 * 处理请求，返回响应集合
	 * @param request
	 * @return
	 * @throws CSSException
	 */
	public ResponseSet process(RequestSet request) throws CSSException;
	
}

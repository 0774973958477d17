package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 服务请求数据接口 <br>
 * 
 */

public interface WSRequestSet {
	/**
	 * 将具体要请求的参数信息写成请求Xml报文
	 *@return 请求报文字符串
	 *@throws CSSException
	 */

	public String write2XMLString() throws CSSException;

}

/*
 * Each request type implements this contract: write its XML request to an output stream and supply
 * the parser for the matching server reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.OutputStream;

/**
* <p>
* <code>RequestSet</code>请求包接口，提供将客户端请求报文以XML形式输出的方法，
* 抽象出来的目的是细化不同服务/方法的处理流程，客户端接口根据不同的方法，使用不同的
* <code>RequestSet</code>实现，此方法可以尽量与客户端接口分离。
 */
public interface RequestSet {
	/**
	 * 生成XML格式的请求到输出流中
	 * @param out 输出流
	 * @throws CSSException
	 */
	public void writeIn2OutAsXml(OutputStream out) throws CSSException;
	
	public XMLResponseParser getResponseParser();
}

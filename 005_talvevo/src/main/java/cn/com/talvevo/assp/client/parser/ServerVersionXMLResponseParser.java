/*
 * Reports the server version from an HTTP response header instead of the XML body, which parse
 * ignores.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.DSSClient;
import cn.com.talvevo.assp.client.DSSClientHttpClientImpl;
import cn.com.talvevo.assp.client.DSSClientHttpUrlConnectionImpl;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.ServerVersionResponseSet;
import cn.com.talvevo.assp.client.util.StringUtils;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

import org.apache.commons.httpclient.Header;

public class ServerVersionXMLResponseParser extends XMLResponseParser {
	
	/**
	 * The client whose last exchange supplies the header; it must have completed its request
	 * before parse is called.
	 */
	private DSSClient client;
	private static final String NAME = "SS-Server-Version";
	public ServerVersionXMLResponseParser(DSSClient _client){
		this.client = _client;
	}
	
	@Override
	protected ResponseSet parse(SimpleElement selement) throws IOException {
		ServerVersionResponseSet response = new ServerVersionResponseSet(17,"1.0");
		//从HTTP响应头读取服务端版本
		String version;
		// For the HttpClient implementation the header comes from its method object; any other
		// client is cast to the URL-connection implementation.
		if (this.client instanceof DSSClientHttpClientImpl) {
			Header header = ((DSSClientHttpClientImpl) this.client).getMethod().getResponseHeader(NAME);
			version = header == null ? null : header.getValue();
		} else {
			version = ((DSSClientHttpUrlConnectionImpl) this.client).getHttpUrlConnection().getHeaderField(NAME);
		}
		// A missing or empty header leaves the response not marked successful and without a
		// version.
		if(!StringUtils.isEmpty(version)){
			response.setSucceed(true);
			response.setServerVersion(version);
		}
		return response;
	}

}

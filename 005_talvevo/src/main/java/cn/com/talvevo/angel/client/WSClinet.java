/*
 * Sends one request to the server URL held by the given WSConfig and turns the answer, or a
 * failure, into a ResponseSet: the request is serialized to XML, posted through RequestClient and
 * parsed by ResponseParser.
 */
package cn.com.talvevo.angel.client;

import cn.com.talvevo.angel.request.WSRequestSet;
import cn.com.talvevo.angel.response.WSResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.communication.RequestClient;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;
import cn.com.talvevo.assp.encrypt.SymmDecryptResponseSet;
import cn.com.talvevo.assp.encrypt.SymmEncryptResponseSet;

/**
 * 类名：WSClinet 用途：向服务端发送请求并解析响应的客户端
 */
public class WSClinet {

	private WSConfig config = null;

	public WSClinet(WSConfig config) {
		this.config = config;
	}

	/**
	 * A CSSException from sending or parsing does not propagate. Its code and description are
	 * written into the empty ResponseSet created before the try, because the parser result is not
	 * yet assigned, so callers must check the error code. A null parse result is returned as null.
	 */
	public ResponseSet requestWS(WSRequestSet request) throws CSSException{

		String reqXML = request.write2XMLString();
		ResponseSet response = new ResponseSet();
		String resStr;
		try {
			resStr = RequestClient.send(config.getServerURL(), reqXML);
			ResponseParser parser = new ResponseParser();
			response = parser.parserXML(resStr);
			if (response != null && !response.isSucceed()) {
				// a refusal (status="false"): WSSign takes a typed answer for success, so hand it on as a plain
				// ResponseSet with the server's code, as a failed send is
				response = refused(response);
			}
		} catch (CSSException e) {
			response.setErrCode(e.getCode());
			response.setErrDesc(e.getDescription());
			System.out.println("Send request to server or parse response occure error"+e.getDescription());
		}
		return response;
	}

	private static ResponseSet refused(ResponseSet answer) {
		ResponseSet refused = new ResponseSet();
		// Typed answers are checked first and read through their own getErrorCode; any other
		// ResponseSet falls back to getErrCode. Only the code is copied, not a description.
		refused.setErrCode(answer instanceof WSResponseSet ? ((WSResponseSet) answer).getErrorCode()
				: answer instanceof SymmEncryptResponseSet ? ((SymmEncryptResponseSet) answer).getErrorCode()
				: answer instanceof SymmDecryptResponseSet ? ((SymmDecryptResponseSet) answer).getErrorCode()
				: answer.getErrCode());
		return refused;
	}

}

/*
 * Sends one request over a Connection and turns the reply into a ResponseSet, using the parser
 * that the request itself supplies. When printing is on, the debug log wraps both streams. A
 * CSSException passes through unchanged; any other failure is logged and becomes CSSException
 * -10702003. The connection and the output stream are closed afterwards in every case.
 */
package cn.com.talvevo.assp.client.processor;

import cn.com.talvevo.assp.client.log.DSSLog;
import cn.com.talvevo.assp.client.log.DSSLogFactory;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.client.request.RequestSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.InputStream;
import java.io.OutputStream;

public class HttpProcessor implements Processor {
	
	private static DSSLog log = DSSLogFactory.newInstance().getDSSLog();
	private Connection connection = null;
	
    /**
     * Leaves connection null, so the process method throws -10702002.
     */
    protected HttpProcessor(){
    	
    }
	
	public HttpProcessor(Connection connection){
		this.connection = connection;
	}
	
	private void marshalling(RequestSet request,OutputStream out)throws CSSException {
		//request序列化成xml输出
		request.writeIn2OutAsXml(out);
		
	}
	
	public ResponseSet process(RequestSet request) throws CSSException {
		if(connection == null){
			throw new CSSException("-10702002","参数不合法，xml报文输入为空！");
		}
		OutputStream out = null;
		try{
			connection.open();
			//发起请求
			out = connection.getOutputStream();
			if(log.isPrintLog()){
				out = log.debug(out);
			}
			marshalling(request,out);
			// Flushing before reading pushes the whole request out, so no buffered bytes are held
			// back while waiting for the reply.
			out.flush();
			//获取响应
			InputStream in = connection.getInputStream();
			if(log.isPrintLog()){
				in = log.debug(in);
			}
			//序列化xml输入成response
			ResponseSet res = unmarshalling(in,request);
			return res;
		} catch (CSSException e) {
			throw e;
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			throw new CSSException("-10702003", "发送请求超时！", e);
		} finally {
			try {
				connection.close();
				// Close failures are only logged, so they never replace the returned result or the
				// exception already thrown.
				if(out!=null)
				out.close();
			} catch (Exception e3) {
				log.error(e3.getLocalizedMessage(), e3);
			}
		}
	}
	
	protected ResponseSet unmarshalling(InputStream in,RequestSet request)throws CSSException {
		XMLResponseParser parser = request.getResponseParser();
        return parser.parserXML(in);
	}
}

/*
 * Sends one request per connection to the host and port read from configureforpush.properties.
 * send opens a fresh socket and writes a length header and the body. It then half-closes the
 * output and reads until the server closes the stream. The reply is decoded in the configured
 * charset. Every failure is wrapped in ConfigException with code 1102.
 */
package app.push;

import app.config.ConfigLoader;
import app.errors.ConfigException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PushClient {
	private String host;
	private int port;
	private int readTimeout;//socket读取超时时间
	private int connTimeout;//socket连接超时时间
	private String charset;//socket字符集
	private int packageSize;//每次读取的长度
	
	private static PushClient instance=null;
	
	/**
	 * ip and port have no defaults, and a missing port makes getInt throw NoSuchElementException;
	 * timeouts default to 180000 ms.
	 */
	public static synchronized PushClient getInstance(){
		if (instance!=null){
			return instance;
		}else{
			ConfigLoader config= ConfigLoader.forFile("configureforpush.properties");
			instance = new PushClient();
			instance.setHost(config.getString2("ip"));
			instance.setPort(config.getInt("port"));
			instance.setReadTimeout(config.getInt("readtimeout",180000));
			instance.setConnTimeout(config.getInt("conntimeout",180000));
			instance.setCharset(config.getString3("socketCharSet","UTF-8"));
			instance.setPackageSize(config.getInt("packageSize",1024));
			return instance;
		}
	}

	/**
	 * 通过socket发送报文并读取应答
	 * @param massege 待发送的报文
	 * @return 服务端返回的应答报文
	 * @throws ConfigException 发送、接收或关闭连接失败时抛出
	 */
	public String send(String massege) throws ConfigException {
		
		Socket socket=null;
		InputStream input = null;
	    OutputStream output =null;
	    
	    ByteArrayOutputStream bs=null;
		String retStr="";
		
		try {
			// The header counts encoded bytes, so multi-byte characters raise it above
			// massege.length().
			byte[] b = massege.getBytes(this.charset);
			socket = new Socket();  
			// Host, port and timeouts come from the singleton, while charset and chunk size come
			// from this object.
			socket.setSoTimeout(instance.getReadTimeout()); //超时毫秒
			socket.connect(new InetSocketAddress(instance.getHost(), instance.getPort()), instance.getConnTimeout());//超时 毫秒数
			input = socket.getInputStream();
			output = socket.getOutputStream();
			byte[] head = new byte[7];
			
			//报文体长度
			String   bodyLenth;
			bodyLenth = String.valueOf(b.length);	
			//长度不足6位的用空格补齐
			if(bodyLenth.length()<6){	
				int j = bodyLenth.length(); 
					for(int h = j;h<6;h++){
						bodyLenth+=" ";
				}
			}
					
			bodyLenth = "0" +bodyLenth;	//在长度前加入标志'0'
			byte[] hb = bodyLenth.getBytes(this.charset);
			output.write(hb);		
			
			
			output.write(b);
			//发送完成后flush
			output.flush();
			// Half-closing lets the server see end-of-stream while the reply can still be read.
			socket.shutdownOutput();
			//从接收缓冲区中读取数据
			bs = new ByteArrayOutputStream();
			int length = 0;
			b = new byte[packageSize];
			// A wait longer than readTimeout throws SocketTimeoutException, which becomes a
			// ConfigException.
			while((length = input.read(b)) != -1){
				bs.write(b, 0, length);
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new ConfigException("1102",e);
		} catch (Exception e) {
			throw new ConfigException("1102",e);
		}finally{
			// A close failure throws a new ConfigException that replaces any exception from the
			// try block.
			try {
				if(output!=null){
					output.close();
				}
			} catch (Exception e) {
				throw new ConfigException("1102","output stream close err");
			}
			try {
				if(input!=null)				input.close();
			} catch (Exception e) {
				throw new ConfigException("1102","input stream close err");
			}
			try {
				if(socket!=null)				socket.close();
			} catch (Exception e) {
				throw new ConfigException("1102","socket close err");
			}
			try {
				if(bs!=null)				bs.close();
			} catch (Exception e) {
				throw new ConfigException("1102","byte array output stream close err");
			}
		}
		
		try {
			// ByteArrayOutputStream keeps its data after close, so the reply can still be decoded
			// here.
			retStr=bs.toString(this.charset);
		} catch (UnsupportedEncodingException e) {
			throw new ConfigException("1102","UnsupportedEncodingException");
		}
		
		return retStr;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getPackageSize() {
		return packageSize;
	}

	public void setPackageSize(int packageSize) {
		this.packageSize = packageSize;
	}
}

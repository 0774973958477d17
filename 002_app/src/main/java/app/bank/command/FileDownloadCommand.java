/*
 * Serves requests whose trncod is b2e0043 by fetching one file over HTTP and returning it
 * Base64-encoded inside a response XML stored in the context under "rspXml". execute checks the
 * request, downloadFile picks the file name from configuration by the request's tasktpy value, and
 * buildResponse wraps the encoded data. downloadFile points the shared HttpConnector instance at
 * downloadUrl plus the file name, then resets it to the configured "url" in its finally block. It
 * also releases the returned connection there. readStream fills a buffer sized from the length
 * reported with the stream, and saveFile optionally keeps a local copy.
 */
package app.bank.command;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.http.HttpConnector;
import app.codec.Base64Codec;

/**
 * 下载指定的文件
 */

public class FileDownloadCommand implements Command {
	
	private static final Log log 
    = LogFactory.getLog(BankRequestCommand.class);
    private static final Log datagramLog = LogFactory.getLog("datagram");

	/**
	 * Under Commons Chain, returning false lets the chain go on to the next command, so any other
	 * trade code is left for later commands; true ends the chain once the response is built.
	 */
	public boolean execute(Context ctx) throws Exception {
		String reqXml = (String) ctx.get("reqXml");
		String trnCode = "";
		if (null != reqXml && !"".equals(reqXml)) {
			// The offset 8 is the length of "<trncod>", so "<x><trncod>b2e0043</trncod>" yields
			// "b2e0043". A tag at index 0 is not matched, because the test needs a position
			// greater than 0.
			if (reqXml.indexOf("<trncod>") > 0) {
	            trnCode = reqXml.substring(reqXml.indexOf("<trncod>") + 8, reqXml.indexOf("</trncod>"));
	        }
			if (!("b2e0043").equals(trnCode)) {
	            return false;
	        }
	        // -- 主动从银行下载文件到本地固定目录, 返回下载的base64文件
			String data = downloadFile(reqXml);
			//组装packet
			buildResponse(ctx,reqXml,data);
			return true;
		} else {
			// A null or empty request is reported as error "1021" rather than being passed along
			// the chain.
			throw new ConfigException("1021");
		}
	}
	
	
	/** 从银行下载文件 */
    private String downloadFile(String reqXml){
		//定义下载用的流
    	Object[] os= null;
    	String fileName = null;
    	ConfigLoader config = ConfigLoader.getDefault();
    	// The offset 9 is the length of "<tasktpy>"; a tasktpy of "01" looks up the key
    	// "fileName01". This runs before the try block, so if the tag is absent the substring
    	// exception propagates without being mapped to a ConfigException.
    	String tasktpy = reqXml.substring(reqXml.indexOf("<tasktpy>")+9,reqXml.indexOf("</tasktpy>"));
    	fileName = config.getString2("fileName"+tasktpy);
    	byte[] fileBytes = null;
    	String data = null;
    	if (fileName==null) {
    		throw new ConfigException("1101");
		}
        try {
            //构建下载路径
        	HttpConnector.getInstance().setUrl(config.getString2("downloadUrl")+fileName);
            //返回输入流和大小以及释放connection的引用
            os = HttpConnector.getInstance().postRaw("");
            //读取流，返回字节数组
            fileBytes = readStream((InputStream)os[0], Integer.parseInt((String)os[1]));
            log.error("file size========="+fileBytes.length);
            //如果抄写到本地
         	if (config.getString2("localPath")!=null && config.getString2("localPath").trim().length()!=0) {
         		// A local copy is written only when localPath is set and not blank.
         		saveFile(fileBytes, fileName, config, Integer.parseInt((String)os[1]));
         	}
         	datagramLog.info("接收下载完成!");
         	//转为字符串
         	data = new Base64Codec().encode(fileBytes);
        } catch (FileNotFoundException e) {
        	log.error("下载失败:"+e.getMessage());
        	throw new ConfigException("1100");
		}catch (Exception e) {
			log.error("下载失败:"+e.getMessage());
			throw new ConfigException("1024");
		}finally{
			// Restores the connector's normal endpoint even when the download fails, so later
			// users of the shared instance do not post to the file URL.
			HttpConnector.getInstance().setUrl(config.getString2("url"));
			try {	
				if(os != null && os[2] != null){
					((PostMethod)os[2]).releaseConnection();
				}
			} catch (Exception e) {
				log.error("关闭流失败:"+e.getMessage());
				throw new ConfigException("1024");
			}
		}
		return data;
	}
    

	/**
	 * Copies termid, trnid, custid and cusopr from the request when both the opening and closing
	 * tags occur, and leaves them empty otherwise. The locale comes from the context or falls back
	 * to the JVM default, giving e.g. locale="zh_CN". The status is always B001/OK, because
	 * failures throw before this point.
	 */
	private void buildResponse(Context ctx, String reqXml, String data) {
    	String termId = "";
        String cusOpr = "";
        String trnId = "";
        String custId = "";
        if (reqXml.indexOf("<termid>") > 0 && reqXml.indexOf("</termid>") > 0) {
            termId = reqXml.substring(reqXml.indexOf("<termid>") + 8, reqXml.indexOf("</termid>"));
        }
        if (reqXml.indexOf("<cusopr>") > 0 && reqXml.indexOf("</cusopr>") > 0) {
            cusOpr = reqXml.substring(reqXml.indexOf("<cusopr>") + 8, reqXml.indexOf("</cusopr>"));
        }
        if (reqXml.indexOf("<trnid>") > 0 && reqXml.indexOf("</trnid>") > 0) {
            trnId = reqXml.substring(reqXml.indexOf("<trnid>") + 7, reqXml.indexOf("</trnid>"));
        }
        if (reqXml.indexOf("<custid>") > 0 && reqXml.indexOf("</custid>") > 0) {
            custId = reqXml.substring(reqXml.indexOf("<custid>") + 8, reqXml.indexOf("</custid>"));
        }
        Locale locale = (Locale) ctx.get("locale");
        if (locale == null)
            locale = Locale.getDefault();
        ctx.put("rspXml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bocb2e version=\"120\" locale=\""
                + locale.getLanguage() + "_" + locale.getCountry() + "\">" + "<head>" + "<termid>" + termId + "</termid>"
                + "<trnid>" + trnId + "</trnid>" + "<custid>" + custId + "</custid>" + "<cusopr>" + cusOpr + "</cusopr>"
                + "<trncod>b2e0043</trncod>"+ "<token></token>"  + "</head>" + "<trans>" + "<trn-b2e0043-rs>"
                + "<status>" + "<rspcod>B001</rspcod>" 
                + "<rspmsg>OK</rspmsg>" 
                + "</status>" + "<data>" + data + "</data>"
                + "</trn-b2e0043-rs>"
                + "</trans>" + "</bocb2e>");
	}


	@SuppressWarnings("unused")
    private void saveFile(byte[] fileBytes, String fileName, ConfigLoader config, long size) throws IOException {
        RandomAccessFile raf = null;
        try {
            // The path is plain concatenation, so localPath must end with a separator: "/data/" +
            // "a.txt" gives "/data/a.txt". setLength trims any longer content left from an earlier
            // file of the same name.
            raf = new RandomAccessFile(config.getString2("localPath") + fileName, "rw");
            raf.write(fileBytes);
            raf.setLength(fileBytes.length);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e1) {
                log.error("写文件关闭失败:" + e1.getMessage());
                throw new ConfigException("1024");
            }
        }
	}


	@SuppressWarnings("unused")
    private byte[] readStream(InputStream inStream, int contentLength) throws IOException {
        // Copies the stream in 1024-byte chunks into an array of exactly contentLength bytes. With
        // 3000 the reads are 1024, 1024 and 952. If fewer bytes arrive, the remaining positions
        // stay zero.
        byte[] data = new byte[1024];
        int len = 0;
        int pos = 0;
        byte[] bytes = new byte[contentLength];
        while ((len = inStream.read(data)) != -1) {
            System.arraycopy(data, 0, bytes, pos, len);
            pos += len;
        }
        log.error("read file length is:" + bytes.length);
        return bytes;
    }
	

}

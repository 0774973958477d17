/*
 * Takes the transaction id from an XML message and returns the text of /xslt/<id>rs.xml from the
 * classpath, trimmed and cached in a static map by id. A failed load returns null and is not
 * cached, so the next call tries again.
 */
package app.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import app.report.StringUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XsltTemplates {
	private static Log log = LogFactory.getLog(XsltTemplates.class);
	private static Map cache = new HashMap();
	public static String loadXslt(String catalog, String xml) {
		String transid = extractTransId(catalog,xml);
		if(transid==null){
			log.error("no trans id.....");
		}
		if(cache.containsKey(transid)){
			return (String) cache.get(transid);
		}else{
			InputStream is = null;
			BufferedReader br = null;
			try{
				StringBuffer sb = new StringBuffer();
				is = XsltTemplates.class.getResourceAsStream("/xslt/"+transid+"rs.xml");
				br = new BufferedReader(new InputStreamReader(is));
				String newline = null;
				while((newline=br.readLine())!=null){
					sb.append(newline);
				}
				// The lines are joined without separators before trimming.
				cache.put(transid,sb.toString().trim());
				log.debug("read file is:" + sb);
				return sb.toString().trim();
			}catch(Exception e){
				log.error("read "+transid+"rs.xml file fail.....");
				e.printStackTrace();
			}finally{
				try{
					if(is!=null){
						is.close();
					}
					if(br!=null){
						br.close();
					}
				}catch(IOException e){
					log.error("close file fail.....",e);
				}
			}
		}
		return null;
	}
	
	public static String extractTransId(String catalog,String xml){
		if(xml==null){
			return null;
		}else{
			String temp =  StringUtil.substringBetween(xml,"<"+catalog+">","</"+catalog+">");
			// Keeps the text from just after the opening tag up to the last '<'. For catalog
			// "trnid" and a returned "<trnid>x1</trnid>", the result is "x1".
			return temp.substring(("<"+catalog+">").length(),temp.lastIndexOf("<"));
		}
	}
}

/*
 * Loads classpath text resources into XmlMessage objects and keeps each one in a per-path map.
 * Through the shared instance from getInstance, a resource is read only on its first request.
 */
package app.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import app.xml.message.XmlMessage;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceCache {
	private Log log = LogFactory.getLog(ResourceCache.class);
	private Map cache = new HashMap();
	private static ResourceCache instance = null;

	public XmlMessage loadResource(String path){
		try{
			if(cache.containsKey(path)){
				return (XmlMessage)cache.get(path);
			}else{
				log.debug("读取"+path+"文件.......");
				InputStream is = getClass().getResourceAsStream(path);
		        BufferedReader br = new BufferedReader(new InputStreamReader(is));
		        String newline = null;
				StringBuffer sb = new StringBuffer();
				try {
					// readLine drops line breaks, so the lines are joined with nothing between
					// them.
					while((newline=br.readLine())!=null){
						sb.append(newline);
					}
				} catch (IOException e) {
					// A read error is only logged; whatever was read so far is still parsed and
					// cached.
					log.error("读取"+path+"文件失败",e);
				}finally{
					try{
						if(is!=null){
							is.close();
						}
						if(br!=null){
							br.close();
						}
					}catch(Exception e){
						log.error("关闭"+path+"文件读取失败:"+e.getMessage());
						// A failure while closing aborts the load with code "1024", which the
						// outer catch rethrows undeclared, and nothing is cached.
						throw new Exception("1024");
					}
				}
				cache.put(path, new XmlMessage(sb.toString(),false));
				return (XmlMessage)cache.get(path);
			}
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}
	
	public static synchronized ResourceCache getInstance(){
		if(instance!=null) return instance;
		instance = new ResourceCache();
		return instance;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Trims and masks response text using two lists built once in the static initializer. The first
 * list holds start and end marker pairs read from the xmlfilter resource. The second holds XML
 * opening tags built from the default configuration's filter names. stripFiltered returns the text
 * between the first matching marker pair, and maskFiltered overwrites the text after each listed
 * tag, up to the next '<', with asterisks.
 */
package app.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.config.ConfigLoader;

public class MessageFilter {
	private static Log log=LogFactory.getLog(MessageFilter.class);
	/**
	 * Alternating start and end markers. An empty end marker means "up to the end of the string".
	 */
	static String[] filterPairs;
	static List filterTags = null;// 过滤XML字符串时要屏蔽内容的标记
	static {
		try		{
			filterPairs = ConfigLoader.forFile(
					ConfigLoader.getDefault().getResourcePath("xmlfilter"))
					.getStringArray("filter");
		// An odd count cannot be split into pairs, so the catch below replaces the whole list with
		// an empty array.
		if ((filterPairs.length & 0x0001) != 0)
			throw new Exception("No pairable errfilter.");
		} catch (Throwable e) {
			log.error(e.toString(),e);
			filterPairs = new String[0];
		}

		filterTags = new ArrayList();
		filterTags.add("");
		filterTags.add("");
		filterTags.add("");
		filterTags.add("");
		// Each configured name becomes a literal opening tag such as <account>. A tag written with
		// attributes, like <account id="1">, does not match.
		String[] names=ConfigLoader.getDefault().getStringArray("filter");
		if(names != null && names.length !=0)
			for (int i=0;i < names.length;i++)
				filterTags.add("<" +names[i]+ ">");
	}

	/**
	 * 过滤掉回应结果中的含有错误代码的多余描述，如果字符串过短或寻找不到匹配的过滤标记，则仅截尾空白字符。
	 * 
	 * @param s
	 *            要过滤的字符串。
	 * @return 过滤后的字符串。
	 */
	public static String stripFiltered(String s) {
		// Pairs are tried in order, and the first pair whose markers are both found wins.
		for (int i = 0; i < filterPairs.length; i += 2) {
			int start = s.indexOf(filterPairs[i]);
			int end;
			if (filterPairs[i + 1].length() != 0)
				end = s.indexOf(filterPairs[i + 1], start
						+ filterPairs[i].length());
			else
				end = s.length();
			if (start != -1 && end != -1) {
				// Example: with the pair [ and ], 'x [ err ] y' returns 'err'.
				return s.substring(start + filterPairs[i].length(), end).trim();
			}
		}
		return s.trim();
	}
	 /** 
     *  
     * @param xml 要过滤字符串的原始值 
     * @return 过滤后的字符串 
     * 如:<account>1234567890</account>
     * 转化后就为<account>******</account>
     */ 
	 public static String maskFiltered(String xml){
	        if(filterTags == null || filterTags.size() ==0)
	        	return xml;
	        StringBuffer strBuffer = new StringBuffer(xml);
	            for (int i=0; i<filterTags.size(); i++){
	                int index = strBuffer.indexOf((String ) filterTags.get(i));
	                while(index != -1){
	                int lastIndex = strBuffer.indexOf("<", index + ((String)filterTags.get(i)).length());
	                // Nothing is replaced when the tag is directly followed by '<', as in an empty
	                // element. Example: <account>1234</account> becomes <account>******</account>.
	                if(index != -1 && lastIndex != -1 && (index + ((String)filterTags.get(i)).length() != lastIndex))
	                    strBuffer.replace(index + ((String)filterTags.get(i)).length(), lastIndex, "******");
	                // An empty tag is handled only once, because a search for an empty string
	                // matches at every index and the loop would never end.
	                index = ((String)filterTags.get(i)).length() == 0 ? -1 : strBuffer.indexOf((String)filterTags.get(i), index + 1);
	                }
	            }
	        
	        return strBuffer.toString();
	 }
}

/*
 * Entry point whose run accepts arguments and does nothing with them.
 */
package xml.security.tool;

public class XmlNoopTool {
	
	public static void run(String[] args){
		
	}
}

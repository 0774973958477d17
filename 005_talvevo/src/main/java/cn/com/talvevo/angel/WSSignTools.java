/*
 * Static helpers for signing data: they test strings for emptiness, write and read whole files,
 * and wrap a file into an XML signing request. The two writeByteToFile overloads and readFile
 * share one pattern. Each opens the file, moves all bytes in one call, and turns
 * FileNotFoundException into code -10700001 and any other IOException into -10700002, both carried
 * by a CSSException. Each closes its stream in finally and swallows errors from closing.
 * generateSignDataXmlSB reads its file the same way and takes charset settings from
 * Config.getInstance().
 */
package cn.com.talvevo.angel;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.UtilTool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 类名： WSSignTools
 * 用途： 对签名数据进行整理加工的类
 */
public class WSSignTools {

	/**
	 * 类名
	 */
	public final static String CLASS_NAME = WSSignTools.class.getName();
	/**
	 * 判断字符串是否为空（null、空串或"null"）
	 * @param str  待检查的字符串
	 * @return boolean
	 */
	public static boolean isNULL(String str) {

		// The four-letter text "null" counts as empty too, so isNULL("null") and isNULL("") are
		// true, while isNULL(" ") is false because nothing is trimmed.
		if (str == null ||"".equals(str)|| "null".equals(str)){
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * 将字节流写入文件
	 * @param strFileNameOut 文件名及数据写入的目标路径
	 * @param bData 数据流
	 * @throws NullPointerException 输出文件路径为空
	 * @throws NullPointerException 输出XML数据为空
	 * @throws CSSException
	 */
	public static void writeByteToFile(String strFileNameOut, String bData)
	throws CSSException
	{
		final String METHOD_NAME = "writeByteToFile(String strFileNameOut, byte[] bData)";

		//目录是否存在
		File dirfile = new File(strFileNameOut).getParentFile();
		// getParentFile is null for a bare name such as "out.xml", which is then written into the
		// working directory. Otherwise missing directories are created, and a failed mkdirs is
		// reported with the file-not-found code before any stream is opened.
		if (dirfile != null && !dirfile.exists() && !dirfile.mkdirs()){
			throw new CSSException("-10700001", CLASS_NAME + "." + METHOD_NAME,
					"\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6", null);
		}
		
		FileOutputStream fos = null;

		try{
        	// false opens the file in truncate mode, so an existing file is replaced rather than
        	// appended to.
        	fos = new FileOutputStream(strFileNameOut,false);
        	// getBytes() without an argument encodes with the JVM default charset, so the bytes on
        	// disk depend on the platform setting.
        	fos.write(bData.getBytes());
        }catch(FileNotFoundException ex){
            throw new CSSException("-10700001", CLASS_NAME + "." + METHOD_NAME,
					"\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6", ex.getMessage());
        }catch(IOException ioe){
        	throw new CSSException("-10700002", ".writeByteToFile(String strFileNameOut, byte[] bData)",
					"IO\u6d41\u9519\u8bef", ioe.getMessage());
        }finally{	
        	try{	           	 
	            // A failure while closing is swallowed and never reaches the caller.
	            if (fos != null){
	            		fos.close();
	            }
	        }catch(IOException e){
	        	fos = null;
	        }
        }
	}
	
	/**
	 * 将字节流写入文件
	 * @param strFileNameOut 文件名及数据写入的目标路径
	 * @param bData 数据流
	 * @throws NullPointerException 输出文件路径为空
	 * @throws NullPointerException 输出XML数据为空
	 * @throws CSSException
	 */
	public static void writeByteToFile(String strFileNameOut, byte[] bData)
	throws CSSException
	{
		final String METHOD_NAME = "writeByteToFile(String strFileNameOut, byte[] bData)";
        
		//目录是否存在
		File dirfile = new File(strFileNameOut).getParentFile();
		// Directories are handled as in the String overload: a null parent means the current
		// directory, and a missing parent is created with mkdirs.
		if (dirfile != null && !dirfile.exists() && !dirfile.mkdirs()){
			throw new CSSException("-10700001", CLASS_NAME + "." + METHOD_NAME,
					"\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6", null);
		}
		
		FileOutputStream fos = null;

		try{
        	fos = new FileOutputStream(strFileNameOut,false);
        	fos.write(bData);
        }catch(FileNotFoundException ex){
            throw new CSSException("-10700001", CLASS_NAME + "." + METHOD_NAME,
					"\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6", ex.getMessage());
        }catch(IOException ioe){
        	throw new CSSException("-10700002", ".writeByteToFile(String strFileNameOut, byte[] bData)",
					"IO\u6d41\u9519\u8bef", ioe.getMessage());
        }finally{	
        	try{	           	 
	            if (fos != null){
	            		fos.close();
	            }
	        }catch(IOException e){
	        	fos = null;
	        }
        }
	}
	

	/**
	 * Reads the whole file into one array sized from available() before reading. readFully throws
	 * EOFException if fewer bytes arrive, and that maps to -10700002 like any other IOException; a
	 * missing file gives -10700001.
	 */
	public static byte[] readFile(String strFileNameIn)
	throws CSSException{
	      final String METHOD_NAME = "readFile(String strFileNameIn)";

	      byte[] bOrgData = (byte[])null;
	      FileInputStream fis = null;
	      
	      try{
	         //  打开文件输入流
	         fis = new FileInputStream(strFileNameIn);
	         bOrgData = new byte[fis.available()];
	         new DataInputStream(fis).readFully(bOrgData);		//读取文件输入流到bOrgData中
	      }catch(FileNotFoundException e){
	         throw new CSSException("-10700001",
	        		 CLASS_NAME+"."+METHOD_NAME,
	                 "\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6",e.getMessage());
	      }catch(IOException ioe){
	    	  throw new CSSException("-10700002",
		        		".readFile(String strFileNameIn)",
		                "IO\u6d41\u9519\u8bef",ioe.getMessage());
	      }finally{
	         try{
	            if (fis != null)
	               fis.close();
	         }catch(IOException e){
	            fis = null;
	         }
	      }
	      // This line is reached only when reading succeeded, because every failure path throws.
	      return bOrgData;
	}
	
	/**
	 * 根据待签名的内容构建用于签名的xml数据，此处是文件，需要转换成base64编码
	 * @param inFile 待签名的文件路径
	 * @return StringBuffer
	 * @throws CSSException
	 */
	public static StringBuffer generateSignDataXmlSB(String inFile) 
	throws CSSException
	{
		final String METHOD_NAME = "generateSignDataXmlSB(ArrayList alData,String strDataType)";
		StringBuffer bufSignData = new StringBuffer();

		// A null or empty path is rejected up front with code -10700005. A path to a missing file
		// passes this test and fails later, with -10700001, when it is opened.
		if (inFile != null && !"".equals(inFile)){
			// The declaration names GB2312, but this method only builds characters; the byte
			// encoding is decided by whoever serializes the buffer.
			bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
			bufSignData.append("<DSign>");
		
			try {
				//base64编码内容		
				bufSignData.append("\r\n").append("\t").append("<File>");

				File f = new File(inFile);
				// Only the last path element is encoded, so "/data/in/report.pdf" yields a name
				// element built from "report.pdf".
				String strFileName = f.getName();
				
				//Base64编码处理
				byte[] fileNameBase64 = null;
				// The configured file-system charset is used unless it is null or the literal
				// "default", in which case the system charset is used. An unknown charset name
				// throws UnsupportedEncodingException, which is an IOException and so ends as
				// -10700002.
				String fileSystemChartSet=Config.getInstance().getFileSystemCharSet();
				if(fileSystemChartSet != null && !"default".equals(fileSystemChartSet)){
					fileNameBase64 = Base64.encode(strFileName.getBytes(fileSystemChartSet));
				}else{
					fileNameBase64 = Base64.encode(strFileName.getBytes(Config.getInstance().getSystemCharSet()));
				}
				strFileName = UtilTool.processBase64Code(new String(fileNameBase64));
				
				bufSignData.append("\r\n").append("\t\t").append("<name>");
				bufSignData.append(strFileName);
				bufSignData.append("</name>");
				
				// The stream is closed in the inner finally, so it is released even when readFully
				// fails.
				FileInputStream fin = new FileInputStream(inFile);
				byte [] data;
				try {
					data = new byte[fin.available()];
					new DataInputStream(fin).readFully(data);
				} finally {
					fin.close();
				}
				byte[] b=Base64.encode(data);
				
	            bufSignData.append("\r\n").append("\t\t").append("<content>");
				bufSignData.append(UtilTool.processBase64Code(new String(b)).toString());
				bufSignData.append("</content>");

				bufSignData.append("\r\n").append("\t").append("</File>");
				// The closing tags are appended only after both name and content succeed; on any
				// exception the partial buffer is dropped and only the CSSException leaves the
				// method.
				bufSignData.append("\r\n").append("</DSign>");

			} catch (FileNotFoundException e) {
				throw new CSSException("-10700001",
		        		CLASS_NAME+"."+METHOD_NAME,
		                "\u6ca1\u6709\u627e\u5230\u76f8\u5e94\u7684\u6587\u4ef6",e.getMessage());				
			} catch (IOException ioEx) {
				throw new CSSException("-10700002",
		        		".generateSignDataXmlSB(ArrayList alData,String strDataType)",
		                "IO\u6d41\u9519\u8bef",ioEx.getMessage());
			}
		}
		else {
			throw new CSSException("-10700005",
	        		CLASS_NAME+"."+METHOD_NAME,
	        		"\u6784\u5efaXML\u6570\u636e\uff0c\u672a\u8f93\u5165\u539f\u59cb\u6570\u636e",null);
		}

		return bufSignData;		
	}	

}

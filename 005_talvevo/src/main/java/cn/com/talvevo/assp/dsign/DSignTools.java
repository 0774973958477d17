/*
 * Builds GB2312-declared XML rooted at DSign that wraps Base64-encoded raw data items or file
 * contents, with Base64-encoded file names, and offers whole-file read and write helpers. File
 * names become bytes through the file-system charset from Config, or through the system charset
 * when that setting is null or "default". Each file is read into an array sized by available() and
 * filled with readFully. Failures are rethrown as CSSException: -10700001 for a missing file,
 * -10700002 for other IO errors and -10700005 for an empty file list. All methods are static and
 * share no mutable state.
 */
package cn.com.talvevo.assp.dsign;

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
import java.util.ArrayList;

public class DSignTools 
{
	/**
	 * Prefix of the position string in most CSSExceptions, e.g. the class name plus
	 * ".readFile(String strFileNameIn)".
	 */
	public static final String CLASS_NAME = DSignTools.class.getName();
	
	/**
	 * Reads the whole file and returns a one-file DSign XML: <name> holds the Base64 of the last
	 * path component ("a.txt" for "c:/dir/a.txt") and <content> holds the Base64 of the bytes.
	 * Elements are separated by CRLF and indented with tabs.
	 */
	public static String constructXmlPlainFileInfo(String strFileNameIn) throws CSSException
	{
		final String METHOD_NAME = "constructXmlPlainFileInfo(String strFileNameIn)";
		File f = new File(strFileNameIn);
		String name=f.getName();
		
		StringBuffer bufSignData = new StringBuffer();
		FileInputStream fin = null;
		byte[] fileData=null;
		byte[] fileDataBase64=null;
		try {
			byte[] fileNameBase64=null;
			// An unsupported charset name throws UnsupportedEncodingException, which is an
			// IOException, so it surfaces as -10700002.
			String fileSystemChartSet = Config.getInstance().getFileSystemCharSet();
	        if( ( fileSystemChartSet != null ) && !"default".equals( fileSystemChartSet ) ){
	            fileNameBase64 = Base64.encode(name.getBytes(fileSystemChartSet));
	        }else{
	            fileNameBase64 = Base64.encode(name.getBytes(Config.getInstance().getSystemCharSet()));
	        }
			fin = new FileInputStream(strFileNameIn);
			// For a regular file, available() is normally the remaining length; if the file
			// shrinks before reading, readFully throws EOFException, which also maps to -10700002.
			fileData = new byte[fin.available()];
			new DataInputStream(fin).readFully(fileData);
			fileDataBase64 = Base64.encode(fileData);
			bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
			bufSignData.append(DSignConstant.XML_DSIGN_B);
			bufSignData.append("\r\n\t").append(DSignConstant.XML_FILE_B);//xml格式中显示的内容，采用了分段格式显示，层次交错顺直。
			bufSignData.append("\r\n\t\t").append(DSignConstant.XML_NAME_B);
			// Unlike the content, the name here is inserted without UtilTool.processBase64Code.
			bufSignData.append(new String(fileNameBase64)).append(DSignConstant.XML_NAME_E);
			bufSignData.append("\r\n\t\t").append(DSignConstant.XML_CONTENT_B);
			bufSignData.append(UtilTool.processBase64Code(new String(fileDataBase64))).append(DSignConstant.XML_CONTENT_E);
			bufSignData.append("\r\n\t").append(DSignConstant.XML_FILE_E);
			bufSignData.append("\r\n");
			bufSignData.append(DSignConstant.XML_DSIGN_E);
		}
		catch (FileNotFoundException e) {
            // A missing or unopenable path maps to -10700001 with the class-qualified method as
            // position.
            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("constructXmlPlainFileInfo(String strFileNameIn)").toString(), "没有找到相应的文件", e.getMessage());
		}
		catch (IOException e) {
            throw new CSSException("-10700002", ".constructXmlPlainFileInfo(String strFileNameIn)", "IO流错误", e.getMessage());
		}
		finally{
			// A close failure is swallowed, so the built XML is still returned and a close error
			// never replaces an exception already thrown from the try.
			try {
				if(fin!=null)
					fin.close();
			} catch (IOException e) {
				fin = null;
			}
		}
		return bufSignData.toString();
	}
	
	/**
	 * Creates any missing parent directories, then writes bData, truncating an existing file
	 * because append is false. A path with no parent, such as "out.bin", skips directory creation.
	 * A null bData fails with an unwrapped NullPointerException.
	 */
	public static void writeByteToFile(String strFileNameOut,byte[] bData) throws CSSException
	{
		final String METHOD_NAME = "writeByteToFile(String strFileNameOut, byte[] bData)";
		String parent = new File(strFileNameOut).getParent();
		if(parent != null){
	    	File file = new File(parent);
	    	// exists() is checked first because mkdirs() returns false for a directory that is
	    	// already there; a real failure throws -10700001 with no detail message.
	    	if(!file.exists() && !file.mkdirs())
	            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("writeByteToFile(String strFileNameOut, byte[] bData)").toString(), "没有找到相应的文件", null);
		}
		FileOutputStream fos = null;
		try{
	        fos = new FileOutputStream(strFileNameOut,false);
	        fos.write(bData);
		}catch(FileNotFoundException e){
            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("writeByteToFile(String strFileNameOut, byte[] bData)").toString(), "没有找到相应的文件", e.getMessage());
		}catch(IOException e){
            throw new CSSException("-10700002", ".writeByteToFile(String strFileNameOut, byte[] bData)", "IO流错误", e.getMessage());
		}finally{
			try {
				if(fos!=null)
					fos.close();
			} catch (IOException e) {
				fos = null;
			}
		}
	}
	
	/**
	 * Returns the whole file as bytes, sized by available() as in constructXmlPlainFileInfo, so an
	 * empty file gives a zero-length array rather than null. Close errors in finally are ignored.
	 */
	public static byte[] readFile(String strFileNameIn) throws CSSException
	{
		final String METHOD_NAME = "readFile(String strFileNameIn)";
    	byte[] bOrgData = null;
    	FileInputStream fis =null;
		try {
    		fis = new FileInputStream(strFileNameIn);
			bOrgData = new byte[fis.available()];
			new DataInputStream(fis).readFully(bOrgData);
		}catch(FileNotFoundException e){
            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("readFile(String strFileNameIn)").toString(), "没有找到相应的文件", e.getMessage());
		}catch(IOException e){
            throw new CSSException("-10700002", ".readFile(String strFileNameIn)", "IO流错误", e.getMessage());
		}finally{
			try {
				if(fis!=null)
					fis.close();
			} catch (IOException e) {
				fis = null;
			}
		}
		return bOrgData;
	}
	
	/**
	 * Behaves like the two-argument overload, except that in file mode every <name> carries the
	 * last path component of strPDFFileName. All entries therefore share one name, while each
	 * <content> still comes from its own path in alData.
	 */
	public static StringBuffer generateSignDataXmlSB(ArrayList alData, String strDataType, String strPDFFileName) throws CSSException
	{
		final String METHOD_NAME = "generateSignDataXmlSB(ArrayList alData,String strDataType)";
		//获取base64
		StringBuffer bufSignData = null;
		// "D" treats each list element as a byte[] wrapped in <Data>; any other value treats
		// elements as file paths. A null strDataType throws NullPointerException. In "D" mode a
		// null list returns null and an empty list gives a DSign root with no children. In file
		// mode an empty list throws -10700005 and a null list throws NullPointerException.
		if(strDataType.equals("D")){
			if(alData==null)
				return null;
			else{
				bufSignData = new StringBuffer();
			    bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
				bufSignData.append("<DSign>");
				// The Base64 step turns the element {0x41} into "QQ==" before
				// UtilTool.processBase64Code is applied; an element that is not a byte[] throws
				// ClassCastException.
				for (int i = 0; i < alData.size(); i++) {
					byte[] data = (byte[])alData.get(i);
					data = Base64.encode(data);
					
					bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_DATA_B);
					String strData = new String(data);					
					bufSignData.append(UtilTool.processBase64Code(strData).toString());
					bufSignData.append(DSignConstant.XML_DATA_E);
				}
				bufSignData.append("\r\n").append(DSignConstant.XML_DSIGN_E);
				return bufSignData;
			}//end else
		}else{
			bufSignData = new StringBuffer();
			if(alData.size()<=0)
	            throw new CSSException("-10700005", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("generateSignDataXmlSB(ArrayList alData,String strDataType)").toString(), "构建XML数据，未输入原始数据", null);
		    bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
			bufSignData.append("<DSign>");
			int i=0;
			try{
							
			// For each path, the steps run in a fixed order: open <File>, then the encoded name,
			// then the file's encoded content, then close </File>.
			for(;i<alData.size();i++){
				bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_FILE_B);
				File f = new File((String)alData.get(i));
				String strFileName=new File(strPDFFileName).getName();
				byte[] fileNameBase64=null;
				// Config is queried again on every iteration, so the charset setting is read once
				// per file.
				String fileSystemChartSet = Config.getInstance().getFileSystemCharSet();
		        if( ( fileSystemChartSet != null ) && !"default".equals( fileSystemChartSet ) ){
		            fileNameBase64 = Base64.encode(strFileName.getBytes(fileSystemChartSet));
		        }else{
		            fileNameBase64 = Base64.encode(strFileName.getBytes(Config.getInstance().getSystemCharSet()));
		        }
				strFileName=UtilTool.processBase64Code(new String(fileNameBase64));
				bufSignData.append("\r\n").append("\t\t").append(DSignConstant.XML_NAME_B).append(strFileName).append(DSignConstant.XML_NAME_E);
				// The inner finally closes each stream before the next file is opened. An
				// exception from any file aborts the whole build and discards the partial buffer.
				FileInputStream fin = new FileInputStream((String)alData.get(i));
				byte[] data;
				try {
					data = new byte[fin.available()];
					new DataInputStream(fin).readFully(data);
				} finally {
					fin.close();
				}
				byte[] b = Base64.encode(data);
				bufSignData.append("\r\n").append("\t\t").append(DSignConstant.XML_CONTENT_B).append(UtilTool.processBase64Code(new String(b)).toString()).append(DSignConstant.XML_CONTENT_E);
				bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_FILE_E);
			}
			// The root closes only after every file succeeds, and the buffer itself is returned so
			// callers can append to it.
			bufSignData.append("\r\n").append(DSignConstant.XML_DSIGN_E);
			return bufSignData;
		}catch(FileNotFoundException e){
            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("generateSignDataXmlSB(ArrayList alData,String strDataType)").toString(), "没有找到相应的文件", e.getMessage());
		}catch(IOException e){
            throw new CSSException("-10700002", ".generateSignDataXmlSB(ArrayList alData,String strDataType)", "IO流错误", e.getMessage());
		}		
		}//end else
	}
	
	/**
	 * Builds the signing XML from alData, as raw byte arrays in "D" mode or as files in any other
	 * mode. In file mode each <name> is the Base64 of that file's own last path component, e.g.
	 * "b.pdf" for "d:/in/b.pdf".
	 */
	public static StringBuffer generateSignDataXmlSB(ArrayList alData, String strDataType) throws CSSException
	{
		final String METHOD_NAME = "generateSignDataXmlSB(ArrayList alData,String strDataType)";
		//获取base64
		StringBuffer bufSignData = null;
		// The mode rules and null and empty handling match the three-argument overload.
		if(strDataType.equals("D")){
			if(alData==null)
				return null;
			else{
				bufSignData = new StringBuffer();
			    bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
				bufSignData.append("<DSign>");
				for (int i = 0; i < alData.size(); i++) {
					byte[] data = (byte[])alData.get(i);
					data = Base64.encode(data);
					
					bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_DATA_B);
					String strData = new String(data);					
					bufSignData.append(UtilTool.processBase64Code(strData).toString());
					bufSignData.append(DSignConstant.XML_DATA_E);
				}
				bufSignData.append("\r\n").append(DSignConstant.XML_DSIGN_E);
				return bufSignData;
			}//end else
		}else{
			bufSignData = new StringBuffer();
			if(alData.size()<=0)
	            throw new CSSException("-10700005", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("generateSignDataXmlSB(ArrayList alData,String strDataType)").toString(), "构建XML数据，未输入原始数据", null);
		    bufSignData.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
			bufSignData.append("<DSign>");
			int i=0;
			try{
							
			for(;i<alData.size();i++){
				bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_FILE_B);
				File f = new File((String)alData.get(i));
				// Here the name comes from the file being read, which is the only difference from
				// the three-argument overload.
				String strFileName=f.getName();
				byte[] fileNameBase64=null;
				String fileSystemChartSet = Config.getInstance().getFileSystemCharSet();
		        if( ( fileSystemChartSet != null ) && !"default".equals( fileSystemChartSet ) ){
		            fileNameBase64 = Base64.encode(strFileName.getBytes(fileSystemChartSet));
		        }else{
		            fileNameBase64 = Base64.encode(strFileName.getBytes(Config.getInstance().getSystemCharSet()));
		        }
				// Here the encoded name passes through processBase64Code, unlike the name in
				// constructXmlPlainFileInfo.
				strFileName=UtilTool.processBase64Code(new String(fileNameBase64));
				bufSignData.append("\r\n").append("\t\t").append(DSignConstant.XML_NAME_B).append(strFileName).append(DSignConstant.XML_NAME_E);
				// FileNotFoundException from this open escapes the inner try and is caught by the
				// outer handler as -10700001.
				FileInputStream fin = new FileInputStream((String)alData.get(i));
				byte[] data;
				try {
					data = new byte[fin.available()];
					new DataInputStream(fin).readFully(data);
				} finally {
					fin.close();
				}
				// Contents are encoded whole in memory, so each file's bytes and their Base64 form
				// are held at once.
				byte[] b = Base64.encode(data);
				bufSignData.append("\r\n").append("\t\t").append(DSignConstant.XML_CONTENT_B).append(UtilTool.processBase64Code(new String(b)).toString()).append(DSignConstant.XML_CONTENT_E);
				bufSignData.append("\r\n").append("\t").append(DSignConstant.XML_FILE_E);
			}
			bufSignData.append("\r\n").append(DSignConstant.XML_DSIGN_E);
			return bufSignData;
		}catch(FileNotFoundException e){
            throw new CSSException("-10700001", new StringBuffer(String.valueOf(CLASS_NAME)).append(".").append("generateSignDataXmlSB(ArrayList alData,String strDataType)").toString(), "没有找到相应的文件", e.getMessage());
		}catch(IOException e){
            throw new CSSException("-10700002", ".generateSignDataXmlSB(ArrayList alData,String strDataType)", "IO流错误", e.getMessage());
		}		
		}//end else
	}
	
	/**
	 * Runs constructXmlPlainFileInfo on a fixed local path and prints the XML, or prints the error
	 * code and position joined with no separator between them.
	 */
	public static void main(String[] args) {
		String filepath="c:/src.txt";
		try {
			String str=DSignTools.constructXmlPlainFileInfo(filepath);
			System.out.println(str);
			
		} catch (CSSException e) {
			System.out.println(new StringBuffer("code:").append(e.getCode()).append("position:").append(e.getPosition()).toString());
		}
	}
}

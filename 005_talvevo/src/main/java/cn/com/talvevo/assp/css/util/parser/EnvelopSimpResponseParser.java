/*
 * Parses a service reply in XML into an EnvelopResponseSet. The string overload turns the text
 * into bytes and hands it to the stream overload. The stream overload builds a SimpleDOMParser
 * tree and reads only the first child of the root, which must be a Response element. Its svcid
 * attribute picks a numeric sid and one of five per-service parsers, or the error parser. Each
 * per-service parser reads a result element's status and errcode plus one data element, and the
 * verify parsers hand ReturnContent to parserRtnInfo and getItemMap, which turn Item children into
 * maps.
 */
package cn.com.talvevo.assp.css.util.parser;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.ResponseSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

public class EnvelopSimpResponseParser {

	public final static String CLASS_NAME;
	static Class dsignToolsClass = null;

	static {
		Class tc = dsignToolsClass;
		if (tc == null) {
			try {
				tc = dsignToolsClass = Class.forName("cn.com.talvevo.assp.dsign.DSignTools");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		CLASS_NAME = tc.getName();
	}

	
	/**
	 * 解析响应报文(字符串形式)
	 * @param _xmlStr 响应报文(字符串形式)
	 * @return 包含解析结果的EnvelopResponseSet对象
	 * @throws CSSException
	 */
	public EnvelopResponseSet parserXML(String _xmlStr) throws CSSException {

		// Null or whitespace-only input returns null rather than an empty result set, so callers
		// must check for null.
		if (_xmlStr == null || _xmlStr.trim().length() == 0) {
			return null;
		}
		ByteArrayInputStream vByteArrayInputStream = null;
			// getBytes uses the platform default charset, and the stream overload decodes with the
			// same default, so text passes through unchanged on one JVM.
			vByteArrayInputStream = new ByteArrayInputStream(_xmlStr.getBytes());
			return parserXML(vByteArrayInputStream);
	}
	
	/**
	 * 解析响应报文(inputStream流形式)
	 * @param _in 响应报文(InputStream流形式)
	 * @return 包含解析结果的EnvelopResponseSet对象
	 * @throws CSSException
	 */
	public EnvelopResponseSet parserXML(InputStream _in) throws CSSException {

		String METHOD_NAME = "parserXML(InputStream _in)";
		BufferedReader vBufferedReader = null;
		InputStreamReader vInStreamReader = null;
		EnvelopResponseSet vRespSet = new EnvelopResponseSet();
		SimpleDOMParser vDOMParser = null;
		try {
			// The reader decodes with the platform default charset before the parser sees the
			// text, so an encoding named in the XML declaration is not applied here.
			vInStreamReader = new InputStreamReader(_in);
			vBufferedReader = new BufferedReader(vInStreamReader);
			vDOMParser = new SimpleDOMParser();
			SimpleElement tRootse = vDOMParser.parse(vBufferedReader);
			SimpleElement tSe = null;
			String tStr = null;
			Object[] tObjse = tRootse.getChildElements();
			
			/**
			 * 判断报文根节点下的第一个子节点是否是<Response>
			 */
			for (int i = 0; i < tObjse.length; i++) {
				tSe = (SimpleElement) tObjse[i];
				// Any first child other than Response fails the whole parse, even if a Response
				// element follows later.
				if (tSe == null || !tSe.getTagName().equals("Response")) {
					throw new CSSException("-107005110", "." + METHOD_NAME, "应答报文中不存在Response节点！");
				} else {
					tStr = tSe.getAttribute("svcid");
				}

				if (tStr == null || tStr.length() == 0) {
					throw new CSSException("-10706009", "." + METHOD_NAME, "您的服务器软件已过期，无法执行相关业务，请更换license文件！");
				} 
				/**
				 * 区分不同的应答报文内容(由于服务类型的不同会引发具体报文内容的改变，以下针对不同的服务展开操作)
				 */
				else if (tStr.equals("doSignEnvelop")) {
					vRespSet.setSid(1);
					this.parserDSignRespMsg(tSe, vRespSet);					
				} 
				else if (tStr.equals("verifyDSignEnvelop")) {
					vRespSet.setSid(2);
					this.parserVerifySignRespMsg(tSe, vRespSet);
				}  
				else if (tStr.equalsIgnoreCase("doDigest")) {
					vRespSet.setSid(3);
					this.parserDigestMsg(tSe, vRespSet);
				} 
				else if (tStr.equalsIgnoreCase("doEnvelop")) {
					vRespSet.setSid(4);
					this.parserDoEnvelopRespMsg(tSe, vRespSet);
				} 
				else if (tStr.equalsIgnoreCase("verifyEnvelop")) {
					vRespSet.setSid(5);
					this.parserUnEnvelopRespMsg(tSe, vRespSet);
				} 
				else if (tStr.equalsIgnoreCase("errBussiness")) {
					this.parserErrorRespMsg(tSe, vRespSet);
				}
				
				// 只处理第一个子节点
				break;
			}

			//释放资源
			tSe = null;
			tObjse = null;
			tRootse = null;
			vDOMParser.destroy();
			vDOMParser = null;
		} catch (IOException ex1) {
			throw new CSSException("-10700111", ex1.getMessage());
		} finally {
			//释放资源
			if (vBufferedReader != null) {
				try {
					vBufferedReader.close();
					vBufferedReader = null;
				} catch (IOException ex2) {
				}
			}
			if (vInStreamReader != null) {
				try {
					vInStreamReader.close();
					vInStreamReader = null;
				} catch (IOException ex3) {
				}
			}
			if (_in != null) {
				try {
					_in.close();
					_in = null;
				} catch (IOException ex4) {
				}
			}
		}
		return vRespSet;
	}
	
	/**
	 * 解析机构信息和证书信息
	 * 
	 * @param _selement 
	 * @param _response
	 */
	public void parserRtnInfo(SimpleElement _selement, EnvelopResponseSet _response) {
		_selement.getTagName();
		Object[] tobjse = _selement.getChildElements();
		SimpleElement ttse = null;
		
		for (int j = 0; j < tobjse.length; j++) {
			ttse = (SimpleElement) tobjse[j];
			if (ttse == null) {
				continue;
			}
			if (ttse.getTagName().equals("DSInfo")) {
				_response.setBaseInfo(getItemMap(ttse));
			}
			else if (ttse.getTagName().equals("DSCertInfo")) {
				_response.setCertInfo(getItemMap(ttse));
			}
		}
		
		ttse = null;
		tobjse = null;
	}
	
	/**
	 * Works like parserRtnInfo but stores only DSCertInfo, into a plain ResponseSet; no method in
	 * this class calls it.
	 */
	public void parserRtnCertInfo(SimpleElement _selement, ResponseSet _response) {
		Object[] tobjse = _selement.getChildElements();
		SimpleElement ttse = null;
		
		for (int j = 0; j < tobjse.length; j++) {
			ttse = (SimpleElement) tobjse[j];
			if (ttse == null) {
				continue;
			}
			
			if (ttse.getTagName().equals("DSCertInfo")) {
				_response.setDsCertInfo(getItemMap(ttse));
			}
		}
		
		ttse = null;
		tobjse = null;
	}
	
	/**
	 * 将子节点中的每个item节点解析到map当中
	 * 
	 * @param _selement
	 * @return
	 */
	private HashMap getItemMap(SimpleElement _selement) {
		HashMap tmap = null;
		Object[] tobjse = _selement.getChildElements();
		SimpleElement ttse = null;
		String tname = null;
		String tvalue = null;
		// A node with no children yields null rather than an empty map, so setBaseInfo or
		// setCertInfo may receive null.
		if (tobjse == null || tobjse.length <= 0) {
			return tmap;
		}
		tmap = new HashMap(tobjse.length);

		for (int j = 0; j < tobjse.length; j++) {
			ttse = (SimpleElement) tobjse[j];
			if (ttse == null) {
				continue;
			}
			// Children not tagged Item are skipped; one Item can add both a name entry and a
			// fileName entry.
			if (ttse.getTagName().equals("Item")) {
				tname = ttse.getAttribute("name");
				if (tname != null && tname.length() > 0) {
					tvalue = ttse.getText();
					// Keys are lowercased, so name="SerialNo" with text "A1" becomes key
					// "serialno" with value "A1".
					tmap.put(tname.toLowerCase(), tvalue);
				}
				tname = ttse.getAttribute("fileName");
				if (tname != null && tname.length() > 0) {
					// The fileName value keeps its case under the fixed key "fileName", so with
					// several such Items the last one wins.
					tmap.put("fileName", tname);
				}
			}
		}
		return tmap;
	}
	
	
	/**
	 * 用以解析打信封并带签名应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 * @throws CSSException
	 */
	public void parserDSignRespMsg(SimpleElement _selement, EnvelopResponseSet _response) throws CSSException {
		
		String METHOD_NAME = "parserDSignRespMsg(SimpleElement _selement,EnvelopResponseSet _response)";
		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;

		for (int j = 0; j < vObjse.length; j++) {
			String tStr = null;
			vSimElement = (SimpleElement) vObjse[j];
			
			if (vSimElement == null) {
				continue;
			}
			
			// Child order matters: the loop stops at a false status, so any element after it is
			// not read, while a data element placed before the result element has already been
			// stored.
			if (vSimElement.getTagName().equals("doDSignEnvelopResult")) {
				tStr = vSimElement.getAttribute("status");
				// new Boolean(String) is true only for "true" in any case; a missing status (null)
				// or any other text counts as failure.
				boolean tBoolResult = (new Boolean(tStr)).booleanValue();
				_response.setSucceed(tBoolResult);
			
				if (tBoolResult == false) {
					tStr = vSimElement.getAttribute("errcode");
					_response.setErrCode(tStr);
					// Returning here leaves the signed data unset and skips any unknown tags that
					// follow, which would otherwise throw.
					return;
				}
			} else if (vSimElement.getTagName().equals("DSignData")) {
				String mm = vSimElement.getText();
				_response.setSignedEnvelopData(mm);
			} else {
				// Any child tag other than the two expected ones aborts with an exception.
				throw new CSSException("-10703104", "." + METHOD_NAME, "解析打信封应答报文具体内容时出错");
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}
	
	/**
	 * 解析验证签名并带信封应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 * @throws CSSException
	 */
	public void parserVerifySignRespMsg(SimpleElement _selement, EnvelopResponseSet _response) throws CSSException {
		String METHOD_NAME = "parserVerifySignRespMsg(SimpleElement _selement,EnvelopResponseSet _response)";

		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;
		
		for (int j = 0; j < vObjse.length; j++) {
			vSimElement = (SimpleElement) vObjse[j];
			String tStr = null;
			
			if (vSimElement == null) {
				continue;
			}
			
			// Uses the same status, errcode and early-return pattern as parserDSignRespMsg, but
			// hands ReturnContent to parserRtnInfo for the info maps.
			if (vSimElement.getTagName().equals("verifyDSignEnvelopResult")) {
				tStr = vSimElement.getAttribute("status");
				boolean tBoolResult = (new Boolean(tStr)).booleanValue();
				_response.setSucceed(tBoolResult);
				
				if (tBoolResult == false) {
					tStr = vSimElement.getAttribute("errcode");
					_response.setErrCode(tStr);
					return;
				}
			} else if (vSimElement.getTagName().equals("ReturnContent")) {
				this.parserRtnInfo(vSimElement, _response);
			} else {
				throw new CSSException("-10704203", "." + METHOD_NAME, "解析打信封应答报文具体内容时出错");
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}
	
	/**
	 * 用以解析摘要应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 * @throws CSSException
	 */
	public void parserDigestMsg(SimpleElement _selement, EnvelopResponseSet _response) throws CSSException
	{
		String METHOD_NAME = "parserDigestMsg(SimpleElement _selement,EnvelopResponseSet _response)";
	
		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;

		for (int j = 0; j < vObjse.length; j++) {
			vSimElement = (SimpleElement) vObjse[j];
			String tStr = null;
			
			if (vSimElement == null) {
				continue;
			}
			
			// Same pattern; the digest text is stored with setPlainData, which is the only field
			// this method fills on success.
			if (vSimElement.getTagName().equals("doDigestResult")) {
				tStr = vSimElement.getAttribute("status");
				boolean tBoolResult = (new Boolean(tStr)).booleanValue();
				_response.setSucceed(tBoolResult);
			
				if (tBoolResult == false) {
					tStr = vSimElement.getAttribute("errcode");
					_response.setErrCode(tStr);
					return;
				}
			} else if (vSimElement.getTagName().equals("DigestData")) {
				String plaintext = vSimElement.getText();
				_response.setPlainData(plaintext);
			} else {
				throw new CSSException("-10706101", "." + METHOD_NAME, "解析摘要应答报文具体内容时出错");
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}
	
	/**
	 * 用以解析打不带签名信封应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 * @throws CSSException
	 */
	public void parserDoEnvelopRespMsg(SimpleElement _selement, EnvelopResponseSet _response) throws CSSException {
		String METHOD_NAME = "parserDoEnvelopRespMsg(SimpleElement _selement,EnvelopResponseSet _response)";

		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;
		
		for (int j = 0; j < vObjse.length; j++) {
			String tStr = null;
			vSimElement = (SimpleElement) vObjse[j];
			
			if (vSimElement == null) {
				continue;
			}
			
			// Same pattern; the EnvelopData text becomes the envelope data, and an unexpected tag
			// throws -10701008.
			if (vSimElement.getTagName().equals("doEnvelopResult")) {
				tStr = vSimElement.getAttribute("status");
				boolean tBoolResult = (new Boolean(tStr)).booleanValue();
				_response.setSucceed(tBoolResult);
			
				if (tBoolResult == false) {
					tStr = vSimElement.getAttribute("errcode");
					_response.setErrCode(tStr);
					return;
				}
			} else if (vSimElement.getTagName().equals("EnvelopData")) {
				String plaintext = vSimElement.getText();
				_response.setEnvelopData(plaintext);
			} else {
				throw new CSSException("-10701008", "." + METHOD_NAME, "解析打不带签名信封应答报文具体内容时出错");
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}
	
	/**
	 * 解析验不带签名信封应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 * @throws CSSException
	 */
	public void parserUnEnvelopRespMsg(SimpleElement _selement, EnvelopResponseSet _response) throws CSSException {
		String METHOD_NAME = "parserUnEnvelopRespMsg(SimpleElement _selement,EnvelopResponseSet _response)";

		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;
		
		for (int j = 0; j < vObjse.length; j++) {
			vSimElement = (SimpleElement) vObjse[j];
			String tStr = null;
			
			if (vSimElement == null) {
				continue;
			}
			
			// Same pattern as the signed verify parser, with its own error code for unexpected
			// tags.
			if (vSimElement.getTagName().equals("verifyEnvelopResult")) {
				tStr = vSimElement.getAttribute("status");
				boolean tBoolResult = (new Boolean(tStr)).booleanValue();
				_response.setSucceed(tBoolResult);
			
				if (tBoolResult == false) {
					tStr = vSimElement.getAttribute("errcode");
					_response.setErrCode(tStr);
					return;
				}
			} else if (vSimElement.getTagName().equals("ReturnContent")) {
				this.parserRtnInfo(vSimElement, _response);
			} else {
				throw new CSSException("-10704204", "." + METHOD_NAME, "验不带签名的信封时，解析应答报文具体内容时出错");
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}

	/**
	 * 解析business节点下的应答报文的具体内容
	 * @param _selement 应答报文对应的节点对象(SimpleElement形式)
	 * @param _response 存放解析后的应答报文结果(EnvelopResponseSet形式)
	 */
	public void parserErrorRespMsg(SimpleElement _selement, EnvelopResponseSet _response) 
	{
	
		// Leaves the success flag untouched and records only errcode; with several Exception
		// children the last one wins, and other tags are ignored.
		Object[] vObjse = _selement.getChildElements();
		SimpleElement vSimElement = null;
		
		for (int j = 0; j < vObjse.length; j++) {
			vSimElement = (SimpleElement) vObjse[j];
			String tStr = null;
			
			if (vSimElement == null) {
				continue;
			}
			
			if (vSimElement.getTagName().equals("Exception")) {
				tStr = vSimElement.getAttribute("errcode");
				_response.setErrCode(tStr);
			}
		}
		
		vSimElement = null;
		vObjse = null;
	}

	/**
	 * Manual check: builds a ResponseParser, parses a sample doDSign reply, prints its success
	 * flag, then prints whether two equal byte arrays compare equal.
	 */
	public static void main(String[] args) throws Exception {
		ResponseParser rr= new ResponseParser();
		String stri=  "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><DSignContext Version=\"2.0\"><Response svcid=\"doDSign\"><doDSignResult status=\"true\" errcode=\"10701002\"/></Response></DSignContext>";
		System.out.println("---"+rr.parserXML(stri).isSucceed());
		
		byte a[]= {1,2,4,5};
		byte b[]= {1,2,4,5};
		System.out.print(Arrays.equals(a,b));
	}

}

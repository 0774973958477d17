/*
 * Builds a response set for service type 4 from the root element of an envelope-verification
 * response. parse reads the status from either result tag and passes the ReturnContent element to
 * parserRtnInfo4DecryptEnvelop, which turns the Item children of DSInfo and DSCertInfo into maps
 * through getItemMap4DSCertInfo and fills the source data reader, file name and certificate
 * details from them.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * <p> Description: 解析验证不带签名信封时的应答报文对象</p>
 */
public class DecryptEnvelopXMLResponseParser extends XMLResponseParser {
	/**
	 * 构造解析验证不带签名信封时的应答报文解析对象
	 */
	public DecryptEnvelopXMLResponseParser() {
		super();
	}
	
	/**
	 * 解析'验证不带签名信封'服务应答报文
	 * @param _selement 应答报文根节点<code>SimpleElement</code>对象 
	 * @return 应答报文封装对象，<code>DecryptEnvelopResponseSet</code>
	 */
	protected ResponseSet parse(SimpleElement _selement) throws IOException {
		SimpleElement vSimElement;
		String tStr;
		DecryptEnvelopResponseSet _response = new DecryptEnvelopResponseSet("1.0");
		_response.setSvcType(4);
		Object[] vObjse = _selement.getChildElements();
		vSimElement = null;
		for(int j=0; j<vObjse.length;j++){
			vSimElement=(SimpleElement)vObjse[j];
			tStr=null;
			if(vSimElement!=null){
				if(vSimElement.getTagName().equals("verifyEnvelopResult")||vSimElement.getTagName().equals("verifyDSignEnvelopResult")){
					tStr = vSimElement.getAttribute("status");
					// Only 'true' in any case gives success; a missing status fails and returns
					// immediately with the error code and description, so later children are never
					// read.
					boolean tBoolResult = (new Boolean(tStr)).booleanValue();
					_response.setSucceed(tBoolResult);

					if(tBoolResult==false){
						tStr = vSimElement.getAttribute("errcode");
						_response.setErrorCode(tStr);
						tStr = vSimElement.getAttribute("errdesc");
						_response.setErrorMessage(tStr);
						return _response;
					}	
				}else if(vSimElement.getTagName().equals("ReturnContent")){		
					this.parserRtnInfo4DecryptEnvelop(vSimElement,_response);					
				}else{
					// An unrecognised child records this error code and message but leaves the
					// success flag as already set, and the scan continues.
					_response.setErrorCode("-10704204");
					_response.setErrorMessage("验不带签名的信封时，解析应答报文具体内容时出错");
				}
			}
		} 
		return _response;
	}
	
	/**
	 * 解析'验证不带签名信封'服务应答报文的返回内容对象
	 * @param _selement 应答报文的返回内容节点
	 * @param _response 应答报文返回内容的封装对象 
	 */
	public void parserRtnInfo4DecryptEnvelop(SimpleElement _selement,DecryptEnvelopResponseSet _response) throws IOException{
		Object[] tobjse = _selement.getChildElements();
		SimpleElement ttse=null;
		HashMap dsInfos = null;
		for(int j=0;j<tobjse.length;j++){
			ttse = (SimpleElement)tobjse[j];
			if(ttse!=null){
				if(ttse.getTagName().equals("DSInfo")){//解析签名人的信息。期中包含签名的原文
					dsInfos = this.getItemMap4DSCertInfo(ttse,_response);	
					// A plaindata item held in the map, meaning one not marked as a stream,
					// replaces any reader already set with a reader over its text.
					if(dsInfos!=null&&dsInfos.containsKey("plaindata")&&dsInfos.get("plaindata")!=null){
						_response.setSourceDataReader(new StringReader(new String(((String)dsInfos.get("plaindata")))));
					}
					// When DSInfo has no children the map is null and the file name is set to
					// null.
					_response.setFileName(dsInfos!=null?(String)(dsInfos.get("fileName")):null);
				}else if(ttse.getTagName().equals("DSCertInfo")){
					_response.setDsCertInfo(this.getItemMap4DSCertInfo(ttse,_response));	
				}
			}
		}
		ttse=null;
		tobjse = null;
	}
	
	/**
	 * <p>解析XML报文中的<Item>项，形成对应的MAP集合。</p>
	 * 详细解释：解析应答报文<DSInfo>或则<DSCertInfo>节点下面的所有<Item>节点，取出其name属性
	 * 作为key，取出<Item>节点内的文本信息作为value，然后将其保存在<code>HashMap</code>中。
	 * @param _selement 一般情况下应该是<DSInfo>或者<DSCertInfo>节点
	 * @param _response 应答报文封装对象
	 * @return 返回参照以上描述创建的<code>HashMap</code>对象
	 */
	private HashMap getItemMap4DSCertInfo(SimpleElement _selement,DecryptEnvelopResponseSet _response) throws IOException{
		HashMap tmap = null;
		Object[] tobjse = _selement.getChildElements();
		SimpleElement ttse=null;
		String tname = null;
		String tvalue = null;
		if(tobjse!=null&&tobjse.length>0){
			tmap = new HashMap(tobjse.length);
			for(int j=0;j<tobjse.length;j++){
				ttse = (SimpleElement)tobjse[j];
				if(ttse!=null){
					if(ttse.getTagName().equals("Item")){
						tname = ttse.getAttribute("name");
						if(tname!=null&&tname.length()>0){
							// A plaindata item with stream='true' goes straight to the response as
							// a reader and stays out of the map; this name check is case-sensitive
							// while the map key is lower-cased, so an item named PlainData is
							// stored as text under plaindata.
							if(tname.equals("plaindata")&&ttse.getAttribute("stream")!=null&&ttse.getAttribute("stream").equalsIgnoreCase("true")){
								_response.setSourceDataReader(ttse.getReader4Text());
							}else{
								tvalue = ttse.getText();
								tmap.put(tname.toLowerCase(), tvalue);						
							}		
						}
						tname = ttse.getAttribute("fileName");
						if(tname!=null&&tname.length()>0){
							// The fileName attribute is Base64-decoded with the platform charset
							// and stored under the mixed-case key fileName, which
							// parserRtnInfo4DecryptEnvelop reads; a later item's attribute
							// overwrites an earlier one.
							tmap.put("fileName",new String(Base64.decodeBase64(tname.getBytes())));
						}
					}
				}
			}
			return tmap;
		}else{
			return tmap;
		}
	}
	
		
}

/*
 * Holds the result of a signature verification call, which is service ID 2: the algorithm names,
 * the digest bytes, the signer certificate in Base64, a map of certificate details, and the
 * original data as either a Reader or an InputStream. Several setters ignore null or empty input,
 * so a later empty value never clears an earlier one. The certificate getters read from the
 * dsCertInfo map by the CSSConstant key names, and they return null until a non-empty map has been
 * set. getSourceDataStream turns a stored Reader into a UTF-8 byte stream on first use and caches
 * it.
 */
package cn.com.talvevo.assp.client.response;

import cn.com.talvevo.assp.client.parser.ReaderInputStream;
import cn.com.talvevo.assp.css.client.CSSConstant;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 签名验证应答数据类 <br>
 * 用于封装应答报文。 <br>
 * 
 */
public class VSignResponseSet extends AbstractRespSet {
	/**
	 * Used only to log a failed Reader-to-stream conversion before the error is rethrown.
	 */
	private static final Log LOGGER = LogFactory.getLog(VSignResponseSet.class);
	/** 序列号  */
	private static final long serialVersionUID = -4325007590525511631L;
	/** 原文数据输入流 **/
	private InputStream sourceDataStream;
	
	/** 原文数据Reader **/
	private Reader sourceDataReader;
	
	/** 摘要数据 **/
	private byte[] digestData;
	/** 摘要算法 **/
	private String digestAlg;
	/** 数字签名算法 **/
	private String dsAlg;
	
	/** 数字签名证书的BASE64编码 **/
	private String dsCertBase64;
	
	/** 当前签名使用的证书的基本信息 Map **/
	private Map dsCertInfo = null;
	
	/** 传入数据对应的文件名称 **/
	private String fileName;
	
	/**
	 * 构造函数
	 * @param version 版本
	 */
	public VSignResponseSet(String version) {
		// Passes CSSConstant.SVC_ID_VSIGN (2) and the version to the parent, which ties this
		// response to the verification service.
		super(CSSConstant.SVC_ID_VSIGN, version);
	}	
	
	/**
	 * 设置签名算法
	 * @param _dsalg 待设置的签名算法
	 */
	public void setDsAlg(String _dsalg) {
		// A null or empty name leaves the previous algorithm in place, so setDsAlg("") after a
		// non-empty value keeps the earlier name.
		if(_dsalg != null && _dsalg.length() > 0) {
			this.dsAlg = _dsalg;
		}
	}
	
	/**
	 * 获取签名算法
	 * @return 签名算法
	 */
	public String getDsAlg() {
		return this.dsAlg;
	}

	/**
	 * 获取签名证书的BASE64形式
	 * @return String 签名证书的BASE64形式
	 */
	public String getDsCertBase64() {
		return dsCertBase64;
	}

	/**
	 * 设置签名证书的BASE64形式
	 * @param dsCertBase64  签名证书的BASE64形式
	 */
	public void setDsCertBase64(String dsCertBase64) {
		this.dsCertBase64 = dsCertBase64;
	}
	
	/**
	 * 设置摘要数据
	 * @param _digestData 摘要数据
	 */
	public void setDigestData(byte[] _digestData) {
		// The array is stored as passed, without a copy, and a zero-length array is ignored like
		// null.
		if(_digestData != null && _digestData.length > 0) {
			this.digestData = _digestData;
		}
	}
	
	/**
	 * 获取摘要数据
	 * @return 摘要数据
	 */
	public byte[] getDigestData() {
		return this.digestData;
	}
	
	/**
	 * 设置摘要算法
	 * @param _digestAlg 待设置的摘要算法
	 */
	public void setDigestAlg(String _digestAlg) {
		if(_digestAlg != null && _digestAlg.length() > 0) {
			this.digestAlg = _digestAlg;
		}
	}
	
	/**
	 * 获取摘要算法
	 * @return 摘要算法
	 */
	public String getDigestAlg() {
		return this.digestAlg;
	}
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/** 
	 * 获取签名证书基本信息 Map
	 **/
	public Map getDsCertInfo() {
		return dsCertInfo;
	}
	
	/** 
	 * 设置签名证书基本信息 Map，为空时不设置
	 **/
	public void setDsCertInfo(Map dsCertInfo) {
		// An empty map is ignored just like null, so the certificate getters keep reading the
		// previous map.
		if(dsCertInfo != null && dsCertInfo.size() > 0)
		this.dsCertInfo = dsCertInfo;
	}
	
	protected Reader getSourceDataReader(){
		return this.sourceDataReader;
	}
	
	public void setSourceDataReader(Reader sourceDataReader){
		this.sourceDataReader = sourceDataReader;
	}
	

	
	public InputStream getSourceDataStream() throws CSSException {
		// Conversion runs only when a Reader is set and no stream exists yet. A stream set
		// directly wins over the Reader, and with neither set the method returns null.
		if(sourceDataReader!=null&&sourceDataStream==null){
			try {
				// Characters are encoded as UTF-8. The result is cached, so later calls return the
				// same stream, including any part already read.
				sourceDataStream =  new ReaderInputStream(sourceDataReader, "UTF-8");
			} catch (IOException e) {
				LOGGER.error("errorcode: -10703206, errorMessage: 类型转换：由Reader转换为InputStream出现异常！", e);
				// Reported as error -10703206 with the IOException kept as the cause.
				throw new CSSException("-10703206","类型转换：由Reader转换为InputStream出现异常！",e);
			}
		}
		return sourceDataStream;
	}
	
	public void setSourceDataStream(InputStream sourceDataStream) {
		this.sourceDataStream = sourceDataStream;
	}
	
	
	
		
	/**
	 * 取得使用证书序列号
	 * @return String 证书序列号
	 */
	public String getSerialnumber(){
		if (dsCertInfo != null) {
			// A missing key gives null. A non-String value under the key makes the cast throw
			// ClassCastException; the same holds for every getter below.
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_SN);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得使用者DN
	 * @return String 使用者DN
	 */
	public String getSubjectDN(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_DN);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得证书版本
	 * @return String 证书版本
	 */
	public String getCertVersion(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_VER);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得颁发者DN
	 * @return String 颁发者DN
	 */
	public String getIssuerDN(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_ISSUER);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得证书有效期开始日期
	 * @return String 证书有效期开始日期
	 */
	public String getNotbefore(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_NOTBEFORE);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得证书有效期结束日期
	 * @return String 证书有效期结束日期
	 */
	public String getNotafter(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_NOTAFTER);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得证书签名值
	 * @return String 证书签名值
	 */
	public String getSignature(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_SIGNATURE);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得签名算法名称
	 * @return String 签名算法名称
	 */
	public String getSignAlgName(){
		if (dsCertInfo != null) {
			// Reads the certificate's own signature algorithm from the map, which is separate from
			// dsAlg set through setDsAlg.
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_SIGALGNAME);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得签名算法参数
	 * @return String 签名算法参数
	 */
	public String getSignAlgParams(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_SIGALGPARAMS);
		}else {
			return null;
		}
	}
	
	/**
	 * 取得密钥用法
	 * @return String 密钥用法
	 */
	public String getKeyusage(){
		if (dsCertInfo != null) {
			return (String) dsCertInfo.get(CSSConstant.BAS_CERT_KEYUSAGE);
		}else {
			return null;
		}
	}
}

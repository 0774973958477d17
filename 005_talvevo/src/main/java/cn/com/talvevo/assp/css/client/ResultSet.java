/*
 * Holds one server reply, copied from a parsed ResponseSet by the second constructor or filled
 * through setters. Signed data and plain data are kept both as Base64 text from the reply and as
 * decoded bytes. getSignedData decodes its text on the first call and keeps the bytes.
 * getPlainData prefers bytes given to setPlainData and otherwise decodes the text on every call.
 * Certificate and timestamp details sit in two maps read by item name, and clear resets the fields
 * so one instance can be reused.
 */
package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.ResponseSet;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类封装了服务器返回的数据包。
 */
public class ResultSet implements Serializable{

	private static final Log LOGGER = LogFactory.getLog(ResultSet.class);

	public static final String SIGN_ALG = "alg";
	/* 返回标志 */
	private boolean succeed = false;
	/* 服务ID */
	private int svcId = -1;
	/* 服务名称 */
	private String svcName = "";
	/* 错误码 */
	private String errcode = "";
	/* 错误描述*/
	private String errdesc = "";
	
	/* 签名值 */
	private byte[] signedData = null;
	/**
	 * getSignedData decodes this only while signedData is null, so non-null bytes from
	 * setSignedData take precedence over it.
	 */
	private String base64SignedData = null;

	/* 签名算法标识*/
	private String signAlgID = null;
	
	/* 签名证书 */
	private String base64DsCert = null;

	/* 摘要值 */
	private byte[] digestedData = null;
	/* 摘要算法标识 */
	private String digestAlgID = null;

	/* 原文 */
	private byte[] plainData = null;
	private String base64PlainData = null;

	/* 证书信息 */
	private HashMap certInfo = null;
	/**
	 * Keys are lowercase: getTsaValue lowercases its lookup name, and the time getters read the
	 * keys signedtime and signedtimebyms.
	 */
	private HashMap tsaInfo = null;

	/** 传输文件的名称 */
	private String fileName = "";
	
	/**
	 * Starts with an empty certificate map. tsaInfo stays null, so getTsaValue returns an empty
	 * string and both time getters return null.
	 */
	public ResultSet(){
		this.certInfo = new HashMap(1);
	}
	
	/**
	 * With a null argument nothing is copied, so succeed stays false, svcId stays -1 and the text
	 * fields stay empty.
	 */
	public ResultSet(ResponseSet respSet){
		String tmpStr = null;
		if( respSet != null ){
			this.setSvcName(respSet.getSvcName());
			this.certInfo = respSet.getDsCertInfo();
			this.succeed = respSet.isSucceed();
			this.base64SignedData = respSet.getSignedData() == null ? null : respSet.getSignedData();
			this.base64PlainData = respSet.getPlainData();
			
			this.digestAlgID = respSet.getDigestAlg();
			tmpStr = respSet.getDigestDataFromMap();
			// The digest is decoded only when it is non-blank after trimming, so a blank or
			// missing digest leaves digestedData null.
			if( tmpStr!=null && tmpStr.trim().length() > 0 ){
				this.digestedData = Base64.decode(tmpStr.trim());
			}
			this.base64DsCert = respSet.getDSCertFromMap();
			this.errcode = respSet.getErrCode();
			this.errdesc = respSet.getErrDesc();
			
			this.fileName = respSet.getFileName();
			this.tsaInfo = respSet.getTsaInfo();
		}
	}
	
	public HashMap getCertInfo() {
		return certInfo;
	}
	public void setCertInfo(HashMap certInfo) {
		this.certInfo = certInfo;
	}
	
	public String getDigestAlgID() {
		return digestAlgID;
	}
	public void setDigestAlgID(String digestAlgID) {
		this.digestAlgID = digestAlgID;
	}
	
	public byte[] getDigestedData() {
		return digestedData;
	}
	public void setDigestedData(String digestedData) {
		this.digestedData = this.base64toByteArray(digestedData);		
	}
	
	public String getSignAlgID() {
		return signAlgID;
	}
	public void setSignAlgID(String signAlgID) {
		this.signAlgID = signAlgID;
	}
	
	//获取解码后的签名值
	public byte[] getSignedData() {
		// Decoded once and cached; clear empties both the cache and the text.
		if( this.signedData == null ){
			this.signedData = Base64.decode( this.base64SignedData == null ? null : this.base64SignedData);
		}
		return this.signedData;
	}
	public void setSignedData(String signedData) {
		this.signedData = this.base64toByteArray(signedData);
	}

	//获取签名证书的base64字符串
	public String getBase64DsCert() {
		return base64DsCert;
	}
	public void setBase64DsCert(String signPubCertBase64Str) {
		this.base64DsCert = signPubCertBase64Str;
	}

	//获取解码后的原文数据，兼容模式下先去掉回车换行
	public byte[] getPlainData() {
		if( this.plainData != null ){
			return this.plainData;
		}
		Config config = Config.getInstance();
		// Config is looked up on every call, so a later change of mode affects results that were
		// built earlier.
		if( config.isCompatible() ){
			return this.base64PlainData == null ? null : 
				Base64.decode(UtilTool.removeODOA(this.base64PlainData));
		}
		return this.base64PlainData == null ? null : Base64.decode(this.base64PlainData);
	}
	public void setPlainData(String srcData) {
		this.plainData = this.base64toByteArray(srcData);
	}
	

	public boolean isSucceed() {
		return succeed;
	}
	public void setSucceed(boolean succeed) {
		this.succeed = succeed;
	}
	
	public int getSvcId() {
		return svcId;
	}
	
	/**
	 * Maps the three known names to ids; for example, doDigest gives 3. Any other name is stored
	 * while svcId keeps its previous value, and null changes neither field.
	 */
	public void setSvcName(String svcName){
		if( svcName != null ){
			this.svcName = svcName;
			if( svcName.equals("doDSign") ){
				this.svcId = 1;
			}else if(svcName.equals("verifyDSign")){
				this.svcId = 2;
			}else if(svcName.equals("doDigest")){
				this.svcId = 3;
			}
		}
	}
	
	public String getSvcName(){
		return this.svcName;
	}
	
	/**
	 * Returns an empty string rather than null when the map is missing or lacks the item. Stored
	 * values must be strings because of the cast.
	 */
	public String getCertItemValue(String itemName){
		if(  this.certInfo != null &&  this.certInfo.containsKey(itemName)){
			return (String)this.certInfo.get(itemName);
		}
		return "";
	}
	
	/** 获取TSA信息项的值，项名按小写查找 */
	public String getTsaValue(String itemName){
		if(this.tsaInfo != null){
			itemName = itemName.toLowerCase();
			if(this.tsaInfo.containsKey(itemName)){
				return (String)this.tsaInfo.get(itemName);
			}
		}
		return "";
	}
	
	/** 获取TSA时间 */
	public java.util.Date getTsaTime(){
		java.util.Date signedTime = null;
		if(tsaInfo != null){
			String t = (String)tsaInfo.get("signedtime");
			
			// The pattern reads year through seconds followed by a zone name. English symbols keep
			// the parse independent of the default locale, and a parse error is logged and
			// rethrown unchecked.
			DateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmssz", new DateFormatSymbols(Locale.ENGLISH));
			try {
				signedTime = dateParser.parse(t);
			}catch (ParseException e) {
				LOGGER.error("Failure to parser signedTime from: [" + t + "]", e);
				throw new RuntimeException("Failure to parser signedTime from: [" + t + "]");
			}
		}
		return signedTime;
	}
	
	/** 获取精确到毫秒的TSA时间 */
	public java.util.Date getTsaTimeByMS(){
		java.util.Date signedTime = null;
		if(tsaInfo != null){
			String t = (String)tsaInfo.get("signedtimebyms");
			// This pattern has a millisecond field and no zone, so the text is read in the JVM's
			// default time zone.
			DateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmssSSSS", new DateFormatSymbols(Locale.ENGLISH));
			try {
				signedTime = dateParser.parse(t);
			}catch (ParseException e) {
				LOGGER.error("Failure to parser signedTimeByMS from: [" + t + "]", e);
				throw new RuntimeException("Failure to parser signedTimeByMS from: [" + t + "]");
			}
		}
		return signedTime;
	}
	
	//将Base64字符串解码为字节数组
	private byte[] base64toByteArray(String base64str) {
		byte[] tbyte = (byte[]) null;
		try {
			// Null or empty text gives null. Otherwise the text bytes pass through
			// UtilTool.convertBase64 before decoding, and any exception is logged and also yields
			// null.
			if (base64str != null && base64str.length() > 0) {
				tbyte = Base64.decode(UtilTool.convertBase64(base64str.getBytes()));
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
		return tbyte;
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getErrDesc() {
		return errdesc;
	}

	public void setErrDesc(String errdesc) {
		this.errdesc = errdesc;
	}
	
	/**
	 * Unlike getErrDesc, which returns the description the server sent, this looks up errcode
	 * through ErrorProcess with vDefServerInfo. A null or empty code gives an empty string.
	 */
	public String getErrDisc() {
		if (errcode != null && errcode.length() > 0) {
			return ErrorProcess.getInstance().getErrDesc(errcode, ErrorProcess.vDefServerInfo);
		}
		return "";
	}
	
	public void clear() {
		this.succeed = false;
		this.svcId = -1;
		this.svcName = "";
		this.errcode = "";
		this.errdesc = "";
		
		this.signedData = null;
		this.base64SignedData = null;
		this.signAlgID = null;
		this.base64DsCert = null;
		
		this.digestedData = null;
		this.digestAlgID = null;

		this.plainData = null;
		this.base64PlainData = null;
		// certInfo is emptied in place, so a map obtained from getCertInfo or passed to
		// setCertInfo is emptied too, whereas tsaInfo is only dropped.
		if(this.certInfo != null){
			this.certInfo.clear();
		}
		this.tsaInfo = null;
		this.fileName = "";
	}

	public String getBase64SignedData() {
		return this.base64SignedData;
	}
	
	/** 设置文件名称 */
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	/** 获取文件名称 */
	public String getFileName(){
		return this.fileName;
	}
	
}

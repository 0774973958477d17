/*
 * Read-only view over a verifyTsa reply, holding the parsed ResponseSet and reading values on
 * demand. Time and base fields come from the base-info map, while signer and issuer fields come
 * from the certificate-info map. Every key is looked up in lower case, matching the lowercase item
 * names requested in verifyTimeStamp. The Base64 plain data is decoded each time getData is
 * called.
 */
package cn.com.talvevo.tsa.client;

import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.util.ResponseSet;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TSAVerifyResult {
	private static Log LOGGER = LogFactory.getLog(TSAVerifyResult.class);
	
	private ResponseSet response = null;
	
	protected TSAVerifyResult(ResponseSet response){
		this.response = response;
	}
	
	/**
	 * Returns null when the map or its signedtime entry is missing. A value that cannot be parsed
	 * is logged and rethrown as an unchecked RuntimeException, so callers get no checked
	 * exception.
	 */
	public Date getSignedTime(){
		Map infoMap = this.response.getDsBaseInfoMap();
		try {
			if(infoMap!=null
					&&infoMap.get("signedTime".toLowerCase())!=null){
				String t =(String)infoMap.get("signedTime".toLowerCase());
				// The expected layout is a four-digit year, then two digits each for month, day,
				// hour, minute and second, followed by a time-zone name. English symbols keep
				// zone-name parsing independent of the default locale.
				DateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmssz", new DateFormatSymbols(Locale.ENGLISH));
				Date signedTime = dateParser.parse(t);
				return signedTime;
			}
			return null;
		} catch (ParseException e) {
			LOGGER.error(new StringBuffer("Failure to parser signTime from: [")
							.append((String)infoMap.get("signedTime".toLowerCase()))
							.append("]").toString(), e);
			throw new RuntimeException(new StringBuffer("Failure to parser signTime from: [")
													.append((String)infoMap.get("signedTime".toLowerCase())).append("]")
													.toString()
												);
		}
	}
	
	/**
	 * Same null and failure rules as getSignedTime, but reads the signedtimebyms entry.
	 */
	public Date getSignedTimeByMS(){
		Map infoMap = this.response.getDsBaseInfoMap();
		try {
			if(infoMap!=null
					&&infoMap.get("signedTimeByMS".toLowerCase())!=null){
				String t =(String)infoMap.get("signedTimeByMS".toLowerCase());
				// Here fourteen digits of year through second are followed by a millisecond count,
				// and there is no zone, so the default time zone applies.
				DateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmssSSSS", new DateFormatSymbols(Locale.ENGLISH));
				Date signedTime = dateParser.parse(t);
				return signedTime;
			}
			return null;
		} catch (ParseException e) {
			LOGGER.error(new StringBuffer("Failure to parser signedTimeByMS from: [")
							.append((String)infoMap.get("signedTimeByMS".toLowerCase()))
							.append("]").toString(), e);
			throw new RuntimeException(new StringBuffer("Failure to parser signedTimeByMS from: [")
													.append((String)infoMap.get("signedTimeByMS".toLowerCase())).append("]")
													.toString()
												);
		}
	}
	
	/**
	 * Reads from the certificate-info map, which verifyTimeStamp asked for through DSCertBaseInfo.
	 * A null map surfaces as a NullPointerException.
	 */
	public String getSignerSubject(){
		Map map =this.response.getDsCertInfo();
		return (String)map.get("subjectdn");
	}
	
	public String getIssuer(){
		Map map =this.response.getDsCertInfo();
		return (String)map.get("issuerdn");
	}
	
	public String getDigestAlg(){
		Map infoMap = this.response.getDsBaseInfoMap();
		return (String)infoMap.get("digestalg");
	}
	
	public String getSignerCertSerialNumber(){
		Map infoMap = this.response.getDsCertInfo();
		return (String)infoMap.get("serialnumber");
	}
	
	/**
	 * Decodes the plaindata item requested in verifyTimeStamp back into raw bytes.
	 */
	public byte[] getData(){
		return Base64.decode(this.response.getPlainData());
	}

}

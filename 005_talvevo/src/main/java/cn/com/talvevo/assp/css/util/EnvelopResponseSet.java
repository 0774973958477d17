package cn.com.talvevo.assp.css.util;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 数字信封服务返回的数据类
 *
 */
public class EnvelopResponseSet  implements Serializable{

    private static final long serialVersionUID = 0x001L;
    
    private String signedEnvelopData = "";
    
    private String envelopData="";
    
    private int sid = 0;

    private String plainData = "";
    private String dscert = "";
    private String sn = "";

    private String subject = "";
    private String issuer = "";
	
    private boolean succeed;
    
    private String errCode = "0";
   
	private HashMap baseInfo; 
	
	private HashMap certInfo; 
	
	private String fileName = "";
    
    public String toString() {
        StringBuffer sb = new StringBuffer(50);
        

        return sb.toString();
    }
    
    /**
     * @return 返回 signedEnvelopData
     */
    public String getSignedEnvelopData() {
        return signedEnvelopData;
    }
    /**
     * @param signedEnvelopData 要设置的 signedEnvelopData
     */
    public void setSignedEnvelopData(String signedEnvelopData) {
        this.signedEnvelopData = signedEnvelopData;
    }

    /**
     * @return 返回 sid
     */
    public int getSid() {
        return sid;
    }
    /**
     * @param sid 要设置的 sid
     */
    public void setSid(int sid) {
        this.sid = sid;
    }
    /**
     * @return 返回 plaintext
     */
    public String getPlainData() {
	
        return plainData;
        
    }
	
    /**
     * @param plaintext 要设置的 plaintext
     * 
     */
    public void setPlainData(String plaintext) {
        this.plainData = plaintext;
    }
    
    /**
     * @return 返回 dscert
     */
    public String getDscert() {
        return dscert;
    }
    /**
     * @param dscert 要设置的 dscert
     */
    public void setDscert(String dscert) {
        this.dscert = dscert;
    }
    
    /**
     * @return 返回 sn
     */
    public String getSn() {
        return sn;
    }
    /**
     * @param certSn 要设置的 sn
     */
    public void setSn(String certSn) {
	this.sn = certSn;
    }
    
    /**
     * @return 返回 subject
     */
    public String getSubject() {
        return subject;
    }
    /**
     * @param certSubject 要设置的 subject
     */
    public void setSubject(String certSubject) {
	this.subject = certSubject;
    }
    
    /**
     * @return 返回 issuer
     */
    public String getIssuer() {
        return issuer;
    }
    /**
     * @param certIssuer 要设置的 issuer
     */
    public void setIssuer(String certIssuer) {
	this.issuer = certIssuer;
    }
    
    /**
     * @return 返回 succeed
     */
    public boolean isSucceed() {
        return succeed;
    }
    
    /**
     * @param succeed 要设置的 succeed
     */
    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }
   
    /**
     * @return 返回 errCode
     */
    public String getErrCode() {
        return errCode;
    }
    /**
     * @param errCode 要设置的 errCode
     */
    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
	
    /**
     * @param baseInfo 要设置的 baseInfo
     */
    public void setBaseInfo(HashMap baseInfo) {
        this.baseInfo = baseInfo;
	if (baseInfo != null) {
	    if (baseInfo.containsKey("plaindata")) {
		plainData = baseInfo.get("plaindata").toString();
	    }
	    if (baseInfo.containsKey("fileName")) {
		fileName = baseInfo.get("fileName").toString();
	    }
	    if (baseInfo.containsKey("dscert")) {
		dscert = baseInfo.get("dscert").toString();
	    }
	}
    }
    
    /**
     * @return 返回 baseInfo
     */
    public HashMap getBaseInfo() {
        return baseInfo;
    }
    
	/**
	 * @param certInfo 要设置的 certInfo
	 */
	public void setCertInfo(HashMap certInfo) {
		this.certInfo = certInfo;
		if (certInfo != null) {
		    if (certInfo.containsKey("sn")) {
			sn = certInfo.get("sn").toString();
		    }
		    if (certInfo.containsKey("subjectdn")) {
			subject = certInfo.get("subjectdn").toString();
		    }
		    if (certInfo.containsKey("issuerdn")) {
			issuer = certInfo.get("issuerdn").toString();
		    }
		}
	}
    
	/**
	 * @return 返回 certInfo
	 */
   	public HashMap getCertInfo() {
   	    return certInfo;
   	}
 
	/**
	 * @return 返回 envelopData。
	 */
	public String getEnvelopData() {
		return envelopData;
	}
	/**
	 * @param envelopData 要设置的 envelopData。
	 */
	public void setEnvelopData(String envelopData) {
		this.envelopData = envelopData;
	}
	
	/**
	 * @return 返回 fileName。
	 */
	public String getFileName() {
	    return fileName;
	}
	
	/**
	 * @param fileName 要设置的 fileName。
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * 得到错误代码对应的错误描述
	 * 
	 * @return String
	 */
	public String getErrDisc(){
	    String errDesc="";
	    
	    if(errCode != null && errCode.length() > 0 ){
	        errDesc = ErrorProcess.getInstance().getErrDesc(errCode, ErrorProcess.vDefServerInfo);
	    }
	    return errDesc;
	}
}

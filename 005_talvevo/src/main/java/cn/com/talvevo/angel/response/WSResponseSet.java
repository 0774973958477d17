/*
 * Holds the strings a server call can return: sign and encrypt method data, server certificate
 * data, certificate info, a computed result, and a timestamp request or response. It also holds an
 * error code and an error message. Every field is set and read through plain accessors except the
 * error message. getErrorMessage prefers a description looked up from the error code through
 * ErrorProcess, and returns the stored message only when no code is present.
 */
package cn.com.talvevo.angel.response;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.util.ResponseSet;

/**
 * <h1>SVSP ActiveX 返回结果类</h1>
 */
public class WSResponseSet extends ResponseSet {
    private static final long serialVersionUID = -7835091536488056284L;
    private String errorCode; // SVSP服务器返回错误码
    private String errorMessage; // SVSP服务器返回错误信息
    private String signMethodData;  // 初始化返回信息
    private String encryptMethodData;
    private String serverCertificateData;
    private String certInfo; // 根据证书SN返回证书信息
    private String certInfoByOid;
    private String resultData; // 计算结果
    private String TimeStampRequest;  // 仅在生成时间戳方式为rfc2630时返回
    private String TimeStampResponse;   // 仅在生成时间戳方式为rfc3161时返回
    
    
    public String getTimeStampRequest() {
        return TimeStampRequest;
    }

    public void setTimeStampRequest(String timeStampRequest) {
        TimeStampRequest = timeStampRequest;
    }

    public String getTimeStampResponse() {
        return TimeStampResponse;
    }

    public void setTimeStampResponse(String timeStampResponse) {
        TimeStampResponse = timeStampResponse;
    }

    public String getSignMethodData() {
        return signMethodData;
    }

    public void setSignMethodData(String signMethodData) {
        this.signMethodData = signMethodData;
    }

    public String getEncryptMethodData() {
        return encryptMethodData;
    }

    public void setEncryptMethodData(String encryptMethodData) {
        this.encryptMethodData = encryptMethodData;
    }

    public String getServerCertificateData() {
        return serverCertificateData;
    }

    public void setServerCertificateData(String serverCertificateData) {
        this.serverCertificateData = serverCertificateData;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(String certInfo) {
        this.certInfo = certInfo;
    }

    public String getCertInfoByOid() {
        return certInfoByOid;
    }

    public void setCertInfoByOid(String certInfoByOid) {
        this.certInfoByOid = certInfoByOid;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    /**
     * A non-empty errorCode takes precedence, so any message given to setErrorMessage is then
     * ignored. For example, errorCode null or "" returns the stored errorMessage, while any other
     * code returns ErrorProcess's description for it, with vDefServerInfo passed alongside.
     */
    public String getErrorMessage() {
        if (errorCode != null && errorCode.length() > 0) {
            return ErrorProcess.getInstance().getErrDesc(errorCode, ErrorProcess.vDefServerInfo);
        } else {
            return errorMessage;
        }
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * A non-empty code changes what getErrorMessage returns, whichever order the two setters are
     * called in.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}

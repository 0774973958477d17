package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.DigestResponseSet;
import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseItems;
import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

public interface DSSClient {
    
    /**
     * 设置客户端配置属性
     * @param prop
     */
    void setProperties(Properties prop);

    /**
     * 初始化
     * 
     * @throws CSSException
     *             初始化失败抛出
     */
    void connect() throws CSSException;

    /**
     * 关闭
     * 
     * @throws CSSException
     */
    void close() throws CSSException;

    InputStream getResponseDataAsStream();
    Reader getResponseDataAsReader();
    	
    /**
     * 附加签名
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @return 返回签名结果
     * @throws CSSException
     */
    InputStream attachSign(String signMethod, String certInfo, InputStream data) throws CSSException;

    /**
     * 附加签名
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @param result
     *            返回签名结果
     * @throws CSSException
     */
    void attachSign(String signMethod, String certInfo, File data, File result) throws CSSException;

    /**
     * 分离签名
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @return 返回签名结果
     * @throws CSSException
     */
    InputStream detachSign(String signMethod, String certInfo, InputStream data) throws CSSException;

    /**
     * 分离签名
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @param result
     *            返回签名结果
     * @throws CSSException
     */
    void detachSign(String signMethod, String certInfo, File data, File result) throws CSSException;

    /**
     * 简单原文签名
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @return 返回签名结果
     * @throws CSSException
     */
    InputStream simpleSign(String signMethod, String certInfo, InputStream data) throws CSSException;

    /**
     * 
     * 原文签名，为后续验证签名而签的名（返回的原文和签名值均为base64编码） .<br>
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @return 签名输出
     * @throws CSSException
     */
    public InputStream sign4SubsequentVSign(String signMethod, String certInfo,
            InputStream data) throws CSSException;
    
    /**
     * <b>方法名称: sign4SubsequentVSign</b> <br>
     * 原文签名，为后续验证签名而签的名（返回的原文和签名值均为base64编码） .<br>
     * 
     * @param signMethod
     *            签名方式(RSA SHA1)
     * @param certInfo
     *            签名证书选取信息(... ...)
     * @param data
     *            输入参数
     * @param result
     *            签名输出
     */
    public void sign4SubsequentVSign(String signMethod, String certInfo, File data, File result)
            throws CSSException;

    /**
     * 
     * 验证附加签名
     * 
     * @param data
     *            验证请求
     * @return 验证返回,验证失败返回null
     */
    VSignResponseSet verifyAttachSign(InputStream data, VSignResponseItems items);

    /**
     * 
     * 验证分离签名<br>
     * 验证失败返回null
     * 
     * @param data 原文
     * @param signature 签名
     * @param items 所要验证的信息
     * @return 验证返回,验证失败返回null
     */
    VSignResponseSet verifyDetachSign(InputStream data, InputStream signature, VSignResponseItems items);
    
    VSignResponseSet verifyDetachSign(File data, InputStream signature, VSignResponseItems items);

    /**
     * 
     * 验证后续签名，返回VSignResponseSet<br>
     * 验证失败返回null
     * 
     * @param data
     *            验证请求
     * @return 验证返回 ,验证失败返回null
     */
    VSignResponseSet verifySubsequent(InputStream data, VSignResponseItems items);

    /**
     * 数字信封加密
     * 
     * @param certs
     *            证书链
     * @param data
     *            原文
     * @param algorithm
     *            加密算法(DES,3DES)
     * @param mode
     *            模式 (简单模式,国密兼容模式)
     * @return 加密输出
     * @throws CSSException
     */
    InputStream encryptEnvelop(String[] certs, InputStream data, String algorithm, String mode)
            throws CSSException;

    /**
     * 数字信封加密
     * 
     * @param certs
     *            证书链
     * @param data
     *            原文
     * @param result
     *            加密输出
     * @param algorithm
     *            加密算法(DES,3DES)
     * @param mode
     *            模式 (简单模式,国密兼容模式)
     * @throws CSSException
     */
    void encryptEnvelop(String[] certs, File data, File result, String algorithm, String mode)
            throws CSSException;

    /**
     * 数字信封加密(签名)
     * 
     * @param certs
     *            证书链
     * @param data
     *            原文
     * @param result
     *            加密输出
     * @param algorithm
     *            加密算法(DES,3DES)
     * @param mode
     *            模式(简单模式,国密兼容模式)
     * @throws CSSException
     */
    void encryptSignEnvelop(String[] certs, File data, File result, String algorithm, String mode)
            throws CSSException;

    /**
     * 数字信封加密
     * 
     * @param signCert
     *            签名证书
     * @param certs
     *            证书链
     * @param data
     *            原文
     * @param algorithm
     *            加密算法(DES,3DES)
     * @param mode
     *            模式(简单模式,国密兼容模式)
     * @return 加密输出
     * @throws CSSException
     */
    InputStream encryptSignEnvelop(String signCert, String[] certs, InputStream data, String algorithm,
            String mode) throws CSSException;

    /**
     * 数字信封加密
     * 
     * @param signCert
     *            签名证书
     * @param certs
     *            证书链
     * @param data
     *            原文
     * @param result
     *            加密输出
     * @param algorithm
     *            加密算法(DES,3DES)
     * @param mode
     *            模式(简单模式,国密兼容模式)
     * @throws CSSException
     */
    void encryptSignEnvelop(String signCert, String[] certs, File data, File result, String algorithm,
            String mode) throws CSSException;

    /**
     * 数字信封解密
     * 
     * @param data
     *            解密请求
     * @return 解密输出
     */
    DecryptEnvelopResponseSet decryptEnvelop(InputStream data);

    /**
     * 数字信封解密(验签)
     * 
     * @param data
     *            解密请求
     * @return 解密输出
     */
    DecryptEnvelopResponseSet decryptSignEnvelop(InputStream data);

    /**
     * 生成原文摘要
     * 
     * @param data
     *            原文
     * @param algorithm
     *            摘要使用的算法
     * @return 摘要信息
     * @throws CSSException
     *             摘要生成失败则抛出
     */
    DigestResponseSet digest(InputStream data, String algorithm) throws CSSException;

    /**
     * 对称加密
     * 
     * @param algorithm
     *            加密算法
     * @param data
     *            原文
     * @return 加密输出
     * @throws CSSException
     */
    InputStream symmEncrypt(String algorithm, InputStream data) throws CSSException;

    /**
     * 对称解密
     * 
     * @param algorithm
     *            解密算法
     * @param data
     *            解密请求
     * @return 解密输出
     */
    SymmDecryptResponseSet symmDecrypt(String algorithm, InputStream data);

    /**
     * 生成时间戳
     * 
     * @param tsaType
     *            时间戳协议,rfc3161或rfc2630
     * @param data
     *            原文
     * @return 时间戳输出
     * @throws CSSException
     */
    TSASignResponseSet signTimeStamp(String tsaType, InputStream data) throws CSSException;

    /**
     * 验证时间戳
     * 
     * @param data
     *            时间戳信息
     * @return 验证结果
     */
    TSAVerifyResponseSet verifyTimeStamp(InputStream data);

    /**
     * 读取时间戳
     * 
     * @param timeStampIndex
     *            时间戳索引
     * @return 时间戳输出
     * @throws CSSException
     */
    InputStream findTimeStampByID(String timeStampIndex) throws CSSException;

    InputStream p1Sign(String signMethod, String certInfo, InputStream data) throws CSSException;

    VSignResponseSet p1Verify(String signMethod, String certInfo, String p1Data, InputStream data,
            InputStream signResult, VSignResponseItems vsignResponseItems);

    String getServerVersion() throws CSSException;
}

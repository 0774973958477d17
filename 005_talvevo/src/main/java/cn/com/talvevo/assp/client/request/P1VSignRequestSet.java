/*
 * Builds the XML request that asks the server to verify a P1-format signature. The optional
 * plaintext and the required signature data are streamed from input streams held by the parent
 * class. The certificate identifier, its paramType, and the digest and signature algorithms come
 * from setters and must be set before writeIn2OutAsXml runs. The response items from
 * getResponseItems are listed in RequestRtnContent to name the signature and certificate fields
 * the server should return.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* <p>
* <code>P1VSignRequestSet</code>P1格式签名的验证请求包构造。
*/
public class P1VSignRequestSet extends VSignRequestSet {
	
	private static final Log LOGGER = LogFactory.getLog(P1VSignRequestSet.class);
	
	/**
	 * 证书序列号＋颁发者
	 */
	private String issuerAndSN;
	
	/**
	 * P1格式签名中摘要算法
	 */
	private String digestAlg;
	
	/**
	 * P1格式签名中签名算法
	 */
	private String encryptAlg;
	/**
	 * 证书类型
	 * */
	private String p1VerifyCertId;
	
	
	/**
	 * 构造待验证签名原文
	 * @param srcIn 原文
	 * @param signDataIn P1格式签名数据
	 */
	public P1VSignRequestSet(InputStream srcIn, InputStream signDataIn) {
		super(srcIn, signDataIn);
	}

	/* (non-Javadoc)
	 * @see cn.com.talvevo.assp.client.request.RequestSet#writeIn2OutAsXml(java.io.OutputStream)
	 */
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		// The signature check runs before anything is written, so a missing signature leaves the
		// output stream untouched.
		if(getSignDataIn() == null) {
			throw new CSSException("-10701106", "验证签名，签名数据不能为空！");
		}
		
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
			writer.write("<DSignContext Version =\"1.0\">");
			writer.write("<Request svcid=\"verifyDSign\">");
			// The plaintext is optional: without a source stream the PlainData element is left out
			// entirely, and when present it is Base64-encoded (third argument true).
			if (getSrcIn() != null) {
				writer.write("<PlainData>");
				// Flush pending tag text before writeInputStream writes directly to out, so the
				// data lands inside its element.
				writer.flush();
				
				// 写入原文
				writeInputStream(getSrcIn(), out, true);
				
				writer.write("</PlainData>");				
			}
			writer.write("<DSignData verifyMode=\"");
			
			// verifyMode is written as a decimal attribute value; for example 1 becomes
			// verifyMode="1".
			writer.write(String.valueOf(getVerifyMode()));
			
			
			writer.write("\">");
			// The signature bytes are copied without Base64 (false), unlike the plaintext.
			writer.flush();
			// 写入签名数据
			writeInputStream(getSignDataIn(), out, false);
		    writer.write("</DSignData>");
		    // The certificate identifier is sent with p1VerifyCertId as its paramType attribute.
		    writer.write("<VerifySignCertIssuerAndSN paramType=\""+p1VerifyCertId+"\">");
		    
		    // issuerAndSN, digestAlg and encryptAlg go through Writer.write, which throws
		    // NullPointerException on null, so all three must be set.
		    writer.write(issuerAndSN);
		    writer.write("</VerifySignCertIssuerAndSN>");
		    writer.write("<DSDigestALG>");
		    writer.write(digestAlg);
		    writer.write("</DSDigestALG>");
		    writer.write("<EncAlg>");
		    writer.write(encryptAlg);
		    writer.write("</EncAlg>");

		    writer.write("<RequestRtnContent>");
			// RequestRtnContent is always written and stays empty when no response items are set;
			// each of the three groups is emitted only when its array is non-empty.
			if (getResponseItems() != null ) {
				String tmpStr = null;
				String[] returnItems = (String[])null;
				
				// 返回项对应的xml节点名称为item，属性名称为name，遍历获取其内容。
				returnItems = getResponseItems().getDsBaseRtnItems();
				if(returnItems != null && returnItems.length >0){
					writer.write("<DSBaseInfo>");
					for(int i = 0; i < returnItems.length; i++){
						tmpStr = returnItems[i];
						// Null and empty names are skipped and names are lower-cased, so
						// "SignTime" is sent as "signtime".
						if(tmpStr != null && !tmpStr.equals("")){
							writer.write("<Item name=\"");
							writer.write(tmpStr.toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSBaseInfo>");
				}
				
				returnItems = getResponseItems().getCertBaseItems();
				if(returnItems != null && returnItems.length >0){
					writer.write("<DSCertBaseInfo>");
					for(int i = 0; i < returnItems.length; i++){
						tmpStr = returnItems[i];
						if(tmpStr != null && !tmpStr.equals("")){
							writer.write("<Item name=\"");
							// Certificate base item names are also trimmed before lower-casing, so
							// " SN " becomes "sn".
							writer.write(tmpStr.trim().toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSCertBaseInfo>");
				}
				
				returnItems = getResponseItems().getCertExtItems(); 
				if(returnItems != null && returnItems.length >0){
					writer.write("<DSCertExtInfo>");
					for(int i = 0; i < returnItems.length; i++){
						tmpStr = returnItems[i];
						// Extension item names are checked only for null, so an empty string still
						// produces an Item with an empty name.
						if(tmpStr != null){
							writer.write("<Item name=\"");
							writer.write(tmpStr.toLowerCase());
							writer.write("\"/>");
						}
					}
					writer.write("</DSCertExtInfo>");
				}
			} 
			writer.write("</RequestRtnContent>");
			writer.write("</Request>");
			writer.write("</DSignContext>");

			writer.flush();
		} catch (IOException e) {
			// Failures are logged and rethrown as CSSException code -10701107, carrying the
			// original exception as cause.
			LOGGER.error("errorCode: -10701107, errorMessage: 验证签名时向服务器发送请求报文时产生异常！", e);
			throw new CSSException("-10701107","验证签名时向服务器发送请求报文时产生异常！", e);
		} finally {
			// Close runs even after a write failure; a close failure is reported with the same
			// code.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorCode: -10701107, errorMessage: 验证签名时向服务器发送请求报文时产生异常！", e);
					throw new CSSException("-10701107","验证签名时向服务器发送请求报文时产生异常！", e);
				}
			}
		}
		
	}
	
	/**
	 * 获取待验证证书的证书序列号和发行者信息，格式：证书序列号＋颁发者
	 * @return 证书序列号和发行者信息
	 */
	public String getIssuerAndSN() {
		return issuerAndSN;
	}

	/**
	 * 设置待验证证书的证书序列号和发行者信息，格式：证书序列号＋颁发者
	 * @param issuerAndSN 证书序列号和发行者信息
	 */
	public void setIssuerAndSN(String issuerAndSN) {
		this.issuerAndSN = issuerAndSN;
	}

	/**
	 * 获取P1格式签名中摘要算法
	 * @return P1格式签名中摘要算法
	 */
	public String getDigestAlg() {
		return digestAlg;
	}

	/**
	 * 设置P1格式签名中摘要算法
	 * @param digestAlg P1格式签名中摘要算法
	 */
	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * 获取P1格式签名中签名算法
	 * @return
	 */
	public String getEncryptAlg() {
		return encryptAlg;
	}

	/**
	 * 设置P1格式签名中签名算法
	 * @param encryptAlg P1格式签名中签名算法
	 */
	public void setEncryptAlg(String encryptAlg) {
		this.encryptAlg = encryptAlg;
	}
	
	/**
	 * 获取P1验证证书可选项
	 * @return 证书可选项
	 */
	public String getP1VerifyCertId() {
		return p1VerifyCertId;
	}

	/**
	 * 设置P1验证证书可选项
	 * @param p1VerifyCertId 证书可选项
	 */
	public void setP1VerifyCertId(String p1VerifyCertId) {
		this.p1VerifyCertId = p1VerifyCertId;
	}
}

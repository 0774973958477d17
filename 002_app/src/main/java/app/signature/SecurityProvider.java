package app.signature;

import java.security.KeyStore;

import org.w3c.dom.Document;

/**
 * 签名服务接口：加载签名密钥，对XML文档和数据签名。
 */
public interface SecurityProvider {

	/**
	 * 从密钥库加载签名密钥和证书
	 */
	void initialize(KeyStore ks, char[] password, String alias);

	/**
	 * 对XML文档签名，返回签名后的文档
	 */
	Document sign(Document doc, boolean includeKeyInfo) throws Exception;

	/**
	 * 对XML文档签名，返回签名后的文档
	 */
	Document process(Document doc, boolean includeKeyInfo) throws Exception;

	/**
	 * 对数据签名，返回签名值
	 */
	byte[] processBytes(byte[] data, boolean includeKeyInfo) throws Exception;
}

/*
 * Signs XML documents and raw bytes with the key that initialize loads from a keystore through the
 * base class. sign and process make the same call to signDocument.
 */
package app.signature;

import java.security.KeyStore;
import java.security.Signature;

import org.w3c.dom.Document;

/**
 * 环绕式(Enveloped) XML签名器，配置项 signer 指定本类。
 */
public class EnvelopedXmlSigner extends AbstractXmlSigner {

	public void initialize(KeyStore ks, char[] password, String alias) {
		loadSigningKey(ks, password, alias);
	}

	public Document sign(Document doc, boolean includeKeyInfo) throws Exception {
		return signDocument(doc, includeKeyInfo);
	}

	public Document process(Document doc, boolean includeKeyInfo) throws Exception {
		return signDocument(doc, includeKeyInfo);
	}

	// 数据签名（PKCS#1），签名算法同XML签名
	public byte[] processBytes(byte[] data, boolean includeKeyInfo) throws Exception {
		// Uses the same algorithm and private key as the XML signing and returns the raw signature
		// bytes without encoding.
		Signature signature = Signature.getInstance(getSignatureAlgorithm());
		signature.initSign(getPrivateKey());
		signature.update(data);
		return signature.sign();
	}
}

/*
 * Selects a signing key and certificate chain from a KeyStore and uses them to add an enveloped
 * XML digital signature to a DOM document's root element. loadSigningKey must run first: it fills
 * certificateChain and privateKey, and signDocument reads both. signDocument uses the private key
 * for the signature and, when asked, the leaf certificate for the KeyInfo. The digest and
 * signature algorithm names are plain strings. They are turned into XML Signature algorithm URIs
 * only at signing time, so a bad name fails in signDocument rather than in the setter. The
 * keyUsage bit mask filters candidate certificates only when an alias is chosen automatically.
 */
package app.signature;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * <p>
 * 提供产生标准XML数字签名的签名参数设置和签名方法。采用 w3c DOM标准API处理。
 * </p>
 * <p>
 * 产生的XML签名使用(环绕式)Enveloped 样式，即Signature元素作为根文档元素的子元素。
 * </p>
 * <p>
 * 通过<code>loadSigningKey()</code>加载签名密钥和证书，可通过
 * <code>signDocument()</code>完成对根文档元素的签名操作。
 * </p>
 */
public abstract class AbstractXmlSigner implements SecurityProvider {

	/**
	 * getClass() gives the runtime subclass, so log entries carry the concrete signer's name.
	 */
	protected Log log = LogFactory
			.getLog(getClass());

	// 签名参数
	private String digestMethod = "SHA1";

	/**
	 * Only the part before "WITH" chooses the digest in the signature URI; the key type comes from
	 * the loaded private key, so "SHA256withRSA" with an EC key yields an ECDSA-SHA256 method.
	 */
	private String signatureAlgorithm = "SHA1withRSA";

	// 位0：digitalSignature
	private int keyUsage = 1;

	// 签名密钥和证书
	private X509Certificate[] certificateChain = null;

	/**
	 * Null until loadSigningKey succeeds; signDocument dereferences it, so signing before loading
	 * fails.
	 */
	private PrivateKey privateKey = null;

	/*-------------------------------------------------[ Constructors... ]---------------------------------------------------*/

	public AbstractXmlSigner() {
	}

	/**
	 * 从密钥库加载签名密钥和证书
	 * 
	 * @param ks
	 *            密钥库
	 * @param password
	 *            密钥口令
	 * @param alias
	 *            别名。如果没有指定，则选用符合keyUsage、在有效期内且生效日期最新的证书链；
	 *            如果指定了别名，则该别名必须存在于密钥库中。
	 */
	public synchronized void loadSigningKey(KeyStore ks, char[] password,
			String alias) {
		// Every failure, checked or not, is caught below and rethrown unchanged, so callers can
		// receive a GeneralSecurityException or KeyStoreException although the method declares
		// none.
		try {
			// 如果输入的别名为空，则返回符合密钥用法，且证书有效性在有效期内的最新的证书
			if (alias == null) {
				Enumeration enumeration = ks.aliases();
				// Starts at the epoch so the first valid candidate replaces it; a later candidate
				// must have a strictly later notBefore to win, so on ties the alias enumerated
				// first is kept.
				Date oldest = new Date(0);
				// 不需要用户指定别名，自动返回最新的密钥和证书对
				if (enumeration != null) {
					while (enumeration.hasMoreElements()) {
						String currentAlias = (String) enumeration
								.nextElement();
						Certificate[] chain = ks
								.getCertificateChain(currentAlias);
						// Entries without a chain, such as certificate-only entries, are never
						// picked by automatic selection.
						if (chain == null || chain.length == 0)
							continue; // 不是密钥项
						// Only the leaf certificate at index 0 is checked for key usage and
						// validity.
						X509Certificate cert = (X509Certificate) chain[0];
						// 如果指定了密钥用法，则进行检查
						if (!matchesKeyUsage(cert.getKeyUsage(), this.keyUsage))
							continue;
						// 检查证书是否过期
						try {
							// Validity is checked against the current time, so an expired or
							// not-yet-valid leaf is skipped.
							cert.checkValidity();
						} catch (CertificateException e) {
							continue; // 已过期或未生效
						}
						// 查找生效日期最新的证书
						if (cert.getNotBefore().after(oldest)) {
							oldest = cert.getNotBefore();
							alias = currentAlias;
						}
					}// end While
				}
				// 检查是否找到满足条件的证书
				if (alias == null) {
					// Reached when the keystore has no aliases or no leaf passes both the key
					// usage and the validity check.
					throw new GeneralSecurityException("None certificate for "
							+ this.keyUsage + " in this keystore");
				}
			}
			// 如果指定的别名不在keystore，则抛出异常
			else {
				if (!ks.containsAlias(alias))
					throw new GeneralSecurityException(alias
							+ " is unknown to this keystore");
			}
			// A key entry takes its whole chain; every element must be X509, and the copy keeps
			// the keystore's order, leaf first.
			if (ks.isKeyEntry(alias)) { // 有密钥和证书链
				Certificate[] chain = ks.getCertificateChain(alias);
				for (int i = 0; i < chain.length; i++)
					if (!(chain[i] instanceof X509Certificate)) {
						String msg = "Certificate[" + i + "] in chain '"
								+ alias + "' is not a X509Certificate.";
						this.log.error(msg);
						throw new GeneralSecurityException(msg);
					}
				this.certificateChain = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
					this.certificateChain[i] = (X509Certificate) chain[i];
			} else if (ks.isCertificateEntry(alias)) { // 只有单个证书
				// A certificate-only entry yields a one-element chain; a non-X509 certificate
				// leaves certificateChain as it was.
				Certificate chain = ks.getCertificate(alias);
				if (chain instanceof X509Certificate)
					this.certificateChain = new X509Certificate[] { (X509Certificate) chain };
			} else {
				throw new GeneralSecurityException(alias
						+ " is unknown to this keystore");
			}
			// The password unlocks this entry's key; a wrong password ends up as the keystore's
			// exception, rethrown by the catch below.
			this.privateKey = (PrivateKey) ks.getKey(alias, password);
			if (this.privateKey == null)
				throw new GeneralSecurityException(alias + " could not be accessed");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		// The cast to T is erased at runtime, so the original throwable escapes without wrapping;
		// the RuntimeException return type lets callers write throw rethrow(e) to satisfy the
		// compiler.
		throw (T) t;
	}

	/*-------------------------------------------------[ Setters &amp; Getters... ]---------------------------------------------------*/

	public String getDigestMethod() {
		return digestMethod;
	}

	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public int getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(int keyUsage) {
		this.keyUsage = keyUsage;
	}

	/**
	 * 检查密钥用法是否符合本签名器
	 * 
	 * @param keyUsage
	 *            提供的密钥用法
	 * @param expectedUsage
	 *            期望的密钥用法
	 * @return 是否符合
	 */
	protected boolean matchesKeyUsage(boolean[] keyUsage, int expectedUsage) {
		// A mask of 0 disables the check, and a certificate without a KeyUsage extension (null
		// array) is accepted.
		if (expectedUsage == 0 || keyUsage == null)
			return true;
		// Bit i of the mask maps to keyUsage[i]; for example, mask 5 requires indexes 0 and 2 to
		// be true. Mask bits at or beyond the array length are not checked, and the loop stops at
		// 32 because the mask is an int.
		for (int i = 0; i < Math.min(keyUsage.length, 32); i++) {
			int bit = (1 << i);
			if ((expectedUsage & bit) != 0 && !keyUsage[i]) {
				return false;
			}
		}
		return true;
	}

	protected X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	protected PrivateKey getPrivateKey() {
		return privateKey;
	}

	/*----------------------------------------------------[ SIGN ]--------------------------------------------------*/

	// 签名，返回签名的DOM文档
	public Document signDocument(Document doc, boolean includeKeyInfo)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, MarshalException, XMLSignatureException {
		// 用w3c标准DOM JAPI处理
		XMLSignatureFactory fac = XMLSignatureFactory
				.getInstance(
						"DOM",
						(Provider) Class
								.forName(
										System
												.getProperty(
														"jsr105Provider",
														"org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI"))
								.newInstance());
		// 待签名内容是根文档元素,使用 Enveloped 模式，仅对根文档元素签名
		Reference ref = fac.newReference(
				"",
				fac.newDigestMethod(digestMethodUri(this.digestMethod), null),
				Collections.singletonList(fac.newTransform(
						Transform.ENVELOPED,
						(TransformParameterSpec) null)),
				null, null);

		// The URI combines the digest from signatureAlgorithm with the private key's own
		// algorithm, so privateKey must already be loaded.
		SignatureMethod sm = fac.newSignatureMethod(signatureMethodUri(
				this.signatureAlgorithm, this.privateKey.getAlgorithm()), null);

		// 创建 SignedInfo, 指定 Canonical和Signature算法,及上面的Reference
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
				(C14NMethodParameterSpec) null), sm,
				Collections.singletonList(ref));

		// 指定Key的提取器，包括证书的提取
		KeyInfo ki = null;
		// Embedding the leaf certificate lets a verifier find the public key; this reads
		// certificateChain[0], which loadSigningKey must have set.
		if (includeKeyInfo) {
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			X509Data x509d = kif.newX509Data(Collections
					.singletonList(certificateChain[0]));
			ki = kif.newKeyInfo(Collections.singletonList(x509d));
		}

		// 创建签名,指定用私钥产生签名 , 在根节点下创建新的Signature元素.
		XMLSignature signature = fac.newXMLSignature(si, ki);
		// With the root element as parent, sign() appends Signature as the root's last child, and
		// the enveloped transform on the "" (whole document) reference leaves it out of the
		// digest.
		DOMSignContext signContext = new DOMSignContext(this.privateKey, doc
				.getDocumentElement());
		signature.sign(signContext);
		// The same document instance is returned, changed in place.
		return doc;
	}

	/**
	 * Hyphens and case are ignored, so "sha-256" and "SHA256" both map to the SHA-256 digest URI;
	 * any name other than SHA1, SHA256, SHA384 or SHA512 throws.
	 */
	private static String digestMethodUri(String name)
			throws NoSuchAlgorithmException {
		String n = name.replace("-", "").toUpperCase(Locale.ROOT);
		if (n.equals("SHA1"))
			return DigestMethod.SHA1;
		if (n.equals("SHA256"))
			return DigestMethod.SHA256;
		if (n.equals("SHA512"))
			return DigestMethod.SHA512;
		if (n.equals("SHA384"))
			return DigestMethod.SHA384;
		throw new NoSuchAlgorithmException("Unsupported digest method: " + name);
	}

	private static String signatureMethodUri(String algorithm,
			String keyAlgorithm) {
		// Example: "SHA256withRSA" upper-cases to "SHA256WITHRSA" and "WITH" is found at 6, so the
		// digest is "sha256"; with an RSA key this yields the rsa-sha256 URI. Without "WITH", or
		// with it at the start, the whole name is taken as the digest.
		String a = algorithm.toUpperCase(Locale.ROOT);
		int w = a.indexOf("WITH");
		String digest = (w > 0 ? a.substring(0, w) : a).replace("-", "")
				.toLowerCase(Locale.ROOT);
		String key = keyAlgorithm.toUpperCase(Locale.ROOT);
		if (key.equals("DSA"))
			return digest.equals("sha1") ? SignatureMethod.DSA_SHA1
					: "http://www.w3.org/2009/xmldsig11#dsa-" + digest;
		if (key.equals("EC") || key.equals("ECDSA"))
			return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-" + digest;
		// Any key algorithm other than DSA, EC or ECDSA is treated as RSA.
		return digest.equals("sha1") ? SignatureMethod.RSA_SHA1
				: "http://www.w3.org/2001/04/xmldsig-more#rsa-" + digest;
	}

}

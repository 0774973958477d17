/*
 * Loads one X.509 certificate from a file and checks SHA1withRSA signatures against its public
 * key. create and getInstance both read the file and build a new verifier on every call. The input
 * stream is closed even when parsing fails.
 */
package app.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

/**
 * 验签：用对方证书验证Base64编码的数据签名，验签失败抛出异常。
 */
public class SignatureVerifier {

	private final X509Certificate certificate;

	private SignatureVerifier(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public static SignatureVerifier create(String certPath) throws Exception {
		InputStream in = new FileInputStream(certPath);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return new SignatureVerifier((X509Certificate) cf.generateCertificate(in));
		} finally {
			in.close();
		}
	}

	public static SignatureVerifier getInstance(String certPath) throws Exception {
		return create(certPath);
	}

	/**
	 * The signature text is Base64-decoded before checking; a mismatch throws SignatureException
	 * instead of returning false.
	 */
	public void verify(String base64Signature, byte[] data, Object unused) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(certificate.getPublicKey());
		signature.update(data);
		if (!signature.verify(Base64.decodeBase64(base64Signature))) {
			throw new SignatureException("signature verify failed");
		}
	}
}

// Stand-in for the sign server (this machine has none): see the class comment of SignServer.
package stubs.sign;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key material of the sign-server stand-in ({@link SignServer}), made at start: a test CA, one RSA certificate per
 * name (subject CN = the name, used as ApplyID for signing and as cert alias for envelopes), a time-stamping
 * certificate, and one AES key per symmetric key number.
 */
class SignKeys {

	static final String PROVIDER = "BC";

	/** A private key with its certificate. */
	static final class Entry {
		final PrivateKey key;
		final X509Certificate cert;

		Entry(PrivateKey key, X509Certificate cert) {
			this.key = key;
			this.cert = cert;
		}
	}

	final Entry ca;
	final Entry tsa;
	final Map<String, Entry> certs = new LinkedHashMap<>();
	final Map<String, SecretKey> symmKeys = new LinkedHashMap<>();

	private final KeyPairGenerator rsa;
	private final SecureRandom random = new SecureRandom();
	private long serial = System.currentTimeMillis();

	SignKeys(String[] names, String[] keyNumbers) throws Exception {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048, random);
		KeyPair caPair = rsa.generateKeyPair();
		ca = new Entry(caPair.getPrivate(), issue(caPair, "CN=Test CA,O=stubs,C=CN", null, true, null));
		tsa = newEntry("CN=TSA,O=stubs,C=CN", new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		for (String name : names) {
			certs.put(name, newEntry("CN=" + name + ",O=stubs,C=CN", null));
		}
		KeyGenerator aes = KeyGenerator.getInstance("AES");
		aes.init(128, random);
		for (String number : keyNumbers) {
			symmKeys.put(number, aes.generateKey());
		}
	}

	/** The named entry whose certificate has this issuer and serial number, or null. */
	Entry bySerial(X500Name issuer, BigInteger serialNumber) {
		for (Entry e : certs.values()) {
			if (e.cert.getSerialNumber().equals(serialNumber)
					&& X500Name.getInstance(e.cert.getIssuerX500Principal().getEncoded()).equals(issuer)) {
				return e;
			}
		}
		return null;
	}

	/** True if the certificate was issued by the test CA. */
	boolean issuedByCa(X509Certificate cert) {
		try {
			cert.verify(ca.cert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private Entry newEntry(String dn, ExtendedKeyUsage eku) throws Exception {
		KeyPair pair = rsa.generateKeyPair();
		return new Entry(pair.getPrivate(), issue(pair, dn, ca, false, eku));
	}

	private X509Certificate issue(KeyPair pair, String dn, Entry issuer, boolean isCa, ExtendedKeyUsage eku)
			throws Exception {
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 3650L * 86400000L);
		X500Name issuerName = issuer == null ? new X500Name(dn)
				: X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++), from, to,
				new X500Name(dn), pair.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		if (isCa) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else if (eku != null) {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
			b.addExtension(Extension.extendedKeyUsage, true, eku);
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
					| KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
		}
		PrivateKey signKey = issuer == null ? pair.getPrivate() : issuer.key;
		return new JcaX509CertificateConverter().setProvider(PROVIDER)
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signKey)));
	}
}

package xml.security.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import cfca.ra.boc.CFCARAForBoc;
import cfca.ra.boc.TPCServer;
import cfca.ra.boc.packet.request.UserInfoRequest;
import cfca.ra.boc.util.XmlUtil;
import stubs.ra.RaStandIn;

/** The XML tools as the command line starts them (XmlSignMain.main), and XmlSigner.verifyCertStatus at the RA stand-in. */
class XmlSecurityToolsTest {

	/**
	 * One password guards both the store and the key entry, which is why the signing and
	 * decrypting commands pass it twice.
	 */
	private static final String PASS = "changeit";
	/**
	 * The tests look for Li Lei to tell plaintext from ciphertext, and change 100 to 900 to tamper
	 * with signed content.
	 */
	private static final String XML = "<pay><amount>100</amount><to>Li Lei</to></pay>";

	@TempDir
	static File dir;

	private static KeyPair keys;
	private static String pfx, jks, cer, p7b, otherCer, in;

	@BeforeAll
	static void keys() throws Exception {
		keys = keyPair();
		// Serial 10; the RA test later builds another certificate with serial TEN that was never
		// part of an application there.
		X509Certificate cert = cert(keys, BigInteger.TEN);
		pfx = store("PKCS12", "signer.pfx", cert);
		jks = store("JKS", "signer.jks", cert);
		cer = write("signer.cer", cert.getEncoded());
		p7b = write("signer.p7b", CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)).getEncoded("PKCS7"));
		// A different key pair with serial 2 and the same subject, so verifying with it must fail.
		otherCer = write("other.cer", cert(keyPair(), BigInteger.TWO).getEncoded());
		in = write("pay.xml", XML.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void signThenVerify() throws Exception {
		// With k the signed file verifies without a certificate argument; with n the verify
		// command needs one, as the KeyInfo check shows.
		String withKey = file("k.xml"), withoutKey = file("n.xml");
		XmlSignMain.main(new String[] {"XmlDSign", pfx, PASS, PASS, "k", in, withKey});
		XmlSignMain.main(new String[] {"XmlDVerify", "k", withKey});
		XmlSignMain.main(new String[] {"XmlDSign", jks, PASS, PASS, "n", in, withoutKey});
		assertFalse(read(withoutKey).contains("KeyInfo"));
		XmlSignMain.main(new String[] {"XmlDVerify", "n", cer, withoutKey});
		// The same certificate as DER, as a PKCS7 chain and as Base64 text must each verify the
		// n-form file.
		XmlSignMain.main(new String[] {"XmlDVerify", "n", p7b, withoutKey});
		String base64Cer = write("signer.b64.cer", Base64.getEncoder().encode(Files.readAllBytes(new File(cer).toPath())));
		XmlSignMain.main(new String[] {"XmlDVerify", "n", base64Cer, withoutKey});

		// Changing 100 to 900 alters signed content, so core validation must fail with exactly
		// this message.
		String tampered = write("tampered.xml", read(withoutKey).replace("100", "900").getBytes(StandardCharsets.UTF_8));
		Exception e = assertThrows(Exception.class, () -> XmlSignMain.main(new String[] {"XmlDVerify", "n", cer, tampered}));
		assertEquals("Signature failed core validation.", e.getMessage());
	}

	@Test
	void encryptThenDecrypt() throws Exception {
		String key = "00112233445566778899aabbccddeeff";
		String encN = file("enc-n.xml"), decN = file("dec-n.xml"), encK = file("enc-k.xml"), decK = file("dec-k.xml");
		XmlSignMain.main(new String[] {"XmlEncrypt", "AES", "n", key, in, encN});
		assertFalse(read(encN).contains("Li Lei"));
		XmlSignMain.main(new String[] {"XmlDecrypt", "AES", "n", key, encN, decN});
		assertTrue(read(decN).contains("<to>Li Lei</to>"));

		// The k form takes a key-wrap algorithm and a certificate, and its output must contain an
		// EncryptedKey.
		XmlSignMain.main(new String[] {"XmlEncrypt", "AES", "k", "RSA_OAEP", cer, in, encK});
		assertTrue(read(encK).contains("EncryptedKey"));
		// the key store form with an output file: 8 arguments
		XmlSignMain.main(new String[] {"XmlDecrypt", "AES", "k", "RSA_OAEP", pfx, PASS, PASS, encK, decK});
		assertTrue(read(decK).contains("<to>Li Lei</to>"));

		// AES_256 wraps a 256-bit key
		XmlSignMain.main(new String[] {"XmlEncrypt", "AES_256", "k", "RSA_OAEP", cer, in, encK});
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// The first xmlenc CipherValue is taken as the wrapped key; the MIME decoder tolerates
		// line breaks in the Base64 text.
		String wrapped = dbf.newDocumentBuilder().parse(new File(encK))
				.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherValue").item(0).getTextContent();
		// RSA-OAEP with SHA-1 and MGF1 is undone with the shared private key; a 32-byte result
		// means a 256-bit AES key.
		javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
		assertEquals(32, rsa.doFinal(Base64.getMimeDecoder().decode(wrapped)).length);
	}

	@Test
	void wrongArgumentCountsAndWrongKeysFail() throws Exception {
		// Each array has too few or too many arguments for its command; for example, XmlDecrypt
		// gets one more than the 8 of its key store form, and XmlSign is not a known command. Each
		// must throw a message starting with Usage, and the arguments are shown if one does not.
		for (String[] args : new String[][] {{"XmlDSign", pfx, PASS, PASS}, {"XmlDSign", pfx, PASS, PASS, "x"},
				{"XmlDVerify", "k"}, {"XmlDVerify", "n", cer, in, in}, {"XmlEncrypt", "AES", "n"},
				{"XmlDecrypt", "AES", "k", "RSA_OAEP", pfx, PASS, PASS, in, in, in}, {"XmlSign"}}) {
			Exception e = assertThrows(RuntimeException.class, () -> XmlSignMain.main(args), String.join(" ", args));
			assertTrue(e.getMessage().startsWith("Usage"), e.getMessage());
		}

		String signed = file("signed.xml"), enc = file("enc.xml");
		// KeyStore.load reports a wrong store password as an IOException.
		assertThrows(java.io.IOException.class, () -> XmlSignMain.main(new String[] {"XmlDSign", pfx, "wrong", "wrong", "n", in, signed}));
		XmlSignMain.main(new String[] {"XmlDSign", pfx, PASS, PASS, "n", in, signed});
		assertThrows(javax.xml.crypto.dsig.XMLSignatureException.class,
				() -> XmlSignMain.main(new String[] {"XmlDVerify", "n", otherCer, signed}));
		XmlSignMain.main(new String[] {"XmlEncrypt", "AES", "n", "00112233445566778899aabbccddeeff", in, enc});
		// Decrypting with another key of the same length must throw.
		assertThrows(Exception.class, () -> XmlSignMain.main(
				new String[] {"XmlDecrypt", "AES", "n", "ffeeddccbbaa99887766554433221100", enc, file("dec.xml")}));
	}

	@Test
	void certificateStatusComesFromTheRa() throws Exception {
		RaStandIn ra = RaStandIn.start("127.0.0.1", 0, 0);
		try {
			CFCARAForBoc.initIdentifyServer("127.0.0.1", ra.getIdentifyPort(), 5);
			CFCARAForBoc.initTPCServer("127.0.0.1", ra.getTpcPort(), 5);
			CFCARAForBoc boc = new CFCARAForBoc();
			TPCServer tpc = TPCServer.getInstance();
			UserInfoRequest user = new UserInfoRequest();
			user.setCustomerType("1");
			user.setUserName("Zhang San");
			user.setCredentialType("0");
			user.setCredentialNo("110101199001011234");
			user.setCustomerID("C1001");
			user.setSystemType("1");
			String[] refNos = new String[2];
			// Each pass applies for KEY-0 or KEY-1 and records the RefNo from the tx2204 reply,
			// passing the same user values again.
			for (int i = 0; i < 2; i++) {
				boc.certApplyAndBind(user, "0001", "KEY-" + i, "Online", "APP1", "0001", "13800000000", "123456");
				refNos[i] = node(tpc.tx2204("1", "Zhang San", "0", "110101199001011234", "KEY-" + i, "C1001"), "RefNo");
			}
			// KEY-0 gets its certificate (status 4); KEY-1 stays applied (status 1)
			String authCode = node(tpc.tx2204("1", "Zhang San", "0", "110101199001011234", "KEY-0", "C1001"), "AuthCode");
			// A PKCS#10 request for the shared public key is signed with its private key and sent
			// as Base64 DER. tx2208 with KEY-0's RefNo and AuthCode returns the issued certificate
			// in its Cert element.
			String p10 = Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(
					new X500Principal("CN=request"), keys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
			X509Certificate issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(node(tpc.tx2208("KEY-0", refNos[0], authCode, p10), "Cert"))));

			Document doc = signed(issued);
			XmlSigner.forCertificates(new X509Certificate[] {issued}).verifyCertStatus(doc, boc);

			// The serial is KEY-1's RefNo read as hexadecimal; the expected message ends in status
			// 1.
			X509Certificate applied = cert(keys, new BigInteger(refNos[1], 16));
			Exception e = assertThrows(Exception.class, () -> XmlSigner.forCertificates(new X509Certificate[] {applied})
					.verifyCertStatus(signed(applied), boc));
			assertEquals("证书有效性：1", e.getMessage());
			// Serial TEN never took part in an application; the expected message carries null in
			// place of a status.
			X509Certificate unknown = cert(keys, BigInteger.TEN);
			e = assertThrows(Exception.class, () -> XmlSigner.forCertificates(new X509Certificate[] {unknown})
					.verifyCertStatus(signed(unknown), boc));
			assertEquals("证书有效性：null", e.getMessage());
		} finally {
			ra.stop();
		}
	}

	private static Document signed(X509Certificate cert) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		// Signs a fresh parse of XML with the shared private key, passing the given certificate as
		// its chain.
		return XmlSigner.forPrivateKey(keys.getPrivate(), new X509Certificate[] {cert}).sign2(doc, false);
	}

	private static String node(String xml, String tag) throws Exception {
		return XmlUtil.getNodeText(XmlUtil.createDocument(xml), tag);
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate cert(KeyPair keyPair, BigInteger serial) throws Exception {
		X500Name name = new X500Name("CN=signer");
		long now = System.currentTimeMillis();
		// Valid from one minute ago to 24 hours ahead, so a check made just after creation does
		// not find the certificate not yet valid. Key usage is critical and allows both signing
		// and key encipherment.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, new Date(now - 60000),
				new Date(now + 86400000L), name, keyPair.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	private static String store(String type, String name, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		ks.setKeyEntry("signer", keys.getPrivate(), PASS.toCharArray(), new Certificate[] {cert});
		try (OutputStream out = new FileOutputStream(file(name))) {
			ks.store(out, PASS.toCharArray());
		}
		return file(name);
	}

	private static String file(String name) {
		return new File(dir, name).getPath();
	}

	private static String write(String name, byte[] content) throws Exception {
		return Files.write(new File(dir, name).toPath(), content).toString();
	}

	private static String read(String path) throws Exception {
		return Files.readString(new File(path).toPath());
	}
}

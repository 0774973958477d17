/*
 * Drives WSSign's SOF_* engine end to end against the local sign server that SignServerFixture
 * starts and names in the config's ServerURL. Before each test, SOF_GetInstance builds a fresh
 * engine. Each test then signs, encrypts, reads certificates, trust lists, PKCS#7 data and time
 * stamps, and checks both the returned values and which SOR_* or CSSException a refused call
 * throws. The initialised flags of DSign and WSSign are shared by the whole JVM. So tests that
 * load a different config clear the flag and, in a finally block, reload the fixture config.
 * Server-side method settings are put back the same way.
 */
package cn.com.talvevo.angel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.SignServerFixture;
import cn.com.talvevo.angel.exception.SOR_AppNotfoundException;
import cn.com.talvevo.angel.exception.SOR_CertEncodeException;
import cn.com.talvevo.angel.exception.SOR_EncryptDataException;
import cn.com.talvevo.angel.exception.SOR_GetXMLSignInfoException;
import cn.com.talvevo.angel.exception.SOR_JDOMException;
import cn.com.talvevo.angel.exception.SOR_NoCTLsException;
import cn.com.talvevo.angel.exception.SOR_NullPointerException;
import cn.com.talvevo.angel.exception.SOR_ParameterException;
import cn.com.talvevo.angel.exception.SOR_ParameterNotSupportException;
import cn.com.talvevo.angel.exception.SOR_ParseException;
import cn.com.talvevo.angel.exception.SOR_Pkcs7EncodeException;
import cn.com.talvevo.angel.exception.SOR_WriteFileException;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.dsign.DSign;

/**
 * The SOF_* calls of WSSign as a caller makes them, through SOF_GetInstance with
 * a config file, against the sign-server stand-in. Each test takes a fresh engine (SOF_GetInstance makes a new DSign).
 */
class WSSignTest {

	/**
	 * Tests that need a changed input replace 100 with 900, so only the amount differs from the
	 * signed text.
	 */
	private static final String DATA = "pay 100 to Li Lei";

	private SOF_SecurityEngineDeal s;

	@BeforeEach
	void engine() throws Exception {
		// SignServerFixture.config() is synchronized. Only its first call starts the server and
		// writes the temporary config; later calls return the same path.
		s = WSSign.SOF_GetInstance(SignServerFixture.config());
	}

	@Test
	void p1SignsAndVerifiesDataAndFiles(@TempDir Path dir) throws Exception {
		// Index 1 is the cert01 signing certificate, as handsOutTheServerCertificates shows.
		String cert = s.SOF_GetServerCertificate(1);
		String sig = s.SOF_SignData(DATA);
		assertTrue(s.SOF_VerifySignedData(cert, DATA, sig));
		// A P1 signature over changed text makes verify throw CSSException; the XML verify below
		// returns false instead.
		assertThrows(CSSException.class, () -> s.SOF_VerifySignedData(cert, "pay 900 to Li Lei", sig));
		Path file = Files.writeString(dir.resolve("order.txt"), DATA);
		// The file holds the same text as DATA, and the file signature is checked against the
		// file's path.
		assertTrue(s.SOF_VerifySignedFile(cert, file.toString(), s.SOF_SignFile(file.toString())));
	}

	@Test
	void p7SignsAndVerifies() throws Exception {
		// The PKCS#7 signature carries the data, so verification needs nothing else.
		assertTrue(s.SOF_VerifySignedDataByP7(s.SOF_SignDataByP7(DATA)));
	}

	@Test
	void xmlSignsAndVerifies() throws Exception {
		String signed = s.SOF_SignDataXML("<order><amount>100</amount></order>");
		assertTrue(s.SOF_VerifySignedDataXML(signed));
		// A signed XML whose amount was edited after signing must verify as false, not throw.
		assertFalse(s.SOF_VerifySignedDataXML(signed.replace(">100<", ">900<")));
	}

	@Test
	void xmlSignsAndVerifiesWithSha1(@TempDir Path dir) throws Exception { // DigestAlg=SHA1
		Path sha1 = dir.resolve("cssconfig-sha1.properties");
		// DigestAlg=SHA1 is appended after the fixture's settings; Properties.load keeps the last
		// value read for a repeated key.
		Files.writeString(sha1, Files.readString(Paths.get(SignServerFixture.config())) + "\nDigestAlg=SHA1\n");
		try {
			// The flag is cleared so the SHA1 config is read. The finally block clears it again
			// and reloads the fixture config, so later tests do not keep DigestAlg=SHA1.
			DSign.setIS_INITED(false);
			SOF_SecurityEngineDeal c = WSSign.SOF_GetInstance(sha1.toString());
			String signed = c.SOF_SignDataXML("<order><amount>100</amount></order>");
			// The signature method in the output names rsa-sha1; on failure the whole signed XML
			// is shown as the message.
			assertTrue(signed.contains("rsa-sha1"), signed);
			assertTrue(c.SOF_VerifySignedDataXML(signed));
			assertFalse(c.SOF_VerifySignedDataXML(signed.replace(">100<", ">900<")));
		} finally {
			DSign.setIS_INITED(false);
			WSSign.SOF_GetInstance(SignServerFixture.config());
		}
	}

	@Test
	void encryptsAndDecryptsDataWithTheCallersKey() throws Exception {
		// SOF_GenRandom(16) returns 16 random bytes as Base64, used here as the caller's own
		// symmetric key.
		String key = s.SOF_GenRandom(16);
		String cipher = s.SOF_EncryptData(key, DATA);
		assertNotEquals(DATA, cipher);
		assertEquals(DATA, s.SOF_DecryptData(key, cipher));
	}

	@Test
	void encryptsAndDecryptsFiles(@TempDir Path dir) throws Exception {
		String key = s.SOF_GenRandom(16);
		Path in = Files.writeString(dir.resolve("accounts.txt"), DATA);
		Path out = Files.createDirectory(dir.resolve("out"));
		String encrypted = dir.resolve("accounts.enc").toString();
		assertTrue(s.SOF_EncryptFile(key, in.toString(), encrypted));
		// Decrypting into a directory writes the file back under its original name, accounts.txt.
		assertTrue(s.SOF_DecryptFile(key, encrypted, out.toString()));
		assertEquals(DATA, Files.readString(out.resolve("accounts.txt")));
		// When the output path is an existing file rather than a directory, decryption fails with
		// SOR_WriteFileException.
		assertThrows(SOR_WriteFileException.class, () -> s.SOF_DecryptFile(key, encrypted, in.toString()));
	}

	@Test
	void publicKeyEncryptsAndPrivateKeyDecrypts() throws Exception {
		// The data is encrypted with certificate 2 (cert02) and decrypted by the engine's private
		// key.
		assertEquals(DATA, s.SOF_PriKeyDecrypt(s.SOF_PubKeyEncrypt(s.SOF_GetServerCertificate(2), DATA)));
	}

	@Test
	void validatesCertificates() throws Exception {
		assertEquals(0, s.SOF_ValidateCert(s.SOF_GetServerCertificate(1)));
		assertThrows(NullPointerException.class, () -> s.SOF_ValidateCert("AAAA")); // the code's mapping of 90900068
	}

	@Test
	void readsCertificateFieldsAndOids() throws Exception {
		String cert = s.SOF_GetServerCertificate(1);
		assertEquals("CN=Test CA,O=stubs,C=CN", s.SOF_GetCertInfo(cert, 3));
		assertEquals("cert01", s.SOF_GetCertInfoByOid(cert, "2.5.4.3"));
	}

	@Test
	void handsOutTheServerCertificates() throws Exception {
		assertEquals("CN=cert01,O=stubs,C=CN", s.SOF_GetCertInfo(s.SOF_GetServerCertificate(1), 6));
		// Only indexes 1 and 2 exist; index 3 is refused in emptyParametersAreRefused.
		assertEquals("CN=cert02,O=stubs,C=CN", s.SOF_GetCertInfo(s.SOF_GetServerCertificate(2), 6));
	}

	@Test
	void theServerKeepsTheMethodSettings() throws Exception {
		try {
			// Method 303 selects DESede, which takes a 24-byte key, hence SOF_GenRandom(24).
			s.SOF_SetEncryptMethod(303);
			assertEquals("DESede", s.SOF_GetEncryptMethod());
			String key = s.SOF_GenRandom(24);
			assertEquals(DATA, s.SOF_DecryptData(key, s.SOF_EncryptData(key, DATA)));
			// Sign method codes map as asserted: 1003 to SHA256RSA, 1001 to NONE, 1002 to SHA1RSA.
			s.SOF_SetSignMethod(1003);
			assertEquals("SHA256RSA", s.SOF_GetSignMethod());
			s.SOF_SetSignMethod(1001);
			assertEquals("NONE", s.SOF_GetSignMethod());
			s.SOF_SetSignMethod(1002);
			assertEquals("SHA1RSA", s.SOF_GetSignMethod());
			s.SOF_SetEncryptMethod(101); // not supported: refused, the setting stays
			// An unsupported method is reported through getLongErrCode, not by an exception.
			assertEquals(-10700102L, s.getLongErrCode());
			assertEquals("DESede", s.SOF_GetEncryptMethod());
		} finally {
			// Method 302 is set again so the DESede setting does not reach later tests, which all
			// use the same server.
			s.SOF_SetEncryptMethod(302);
		}
	}

	@Test
	void keepsTrustListsByName() throws Exception {
		assertTrue(s.SOF_SetCertTrustList("ctl-a", "list A"));
		assertTrue(s.SOF_SetCertTrustList("ctl-b", "list B"));
		// Alternative names are joined with ';' in the order the lists were set.
		assertTrue(s.SOF_QueryCertTrustListAltNames().contains("ctl-a;ctl-b"));
		assertEquals("list A", s.SOF_QueryCertTrustList("ctl-a"));
		assertTrue(s.SOF_DelCertTrustList("ctl-a"));
		// A second delete of the same name returns false, and a query for it throws.
		assertFalse(s.SOF_DelCertTrustList("ctl-a"));
		assertThrows(SOR_NoCTLsException.class, () -> s.SOF_QueryCertTrustList("ctl-a"));
	}

	@Test
	void readsPkcs7Info() throws Exception {
		String p7 = s.SOF_SignDataByP7(DATA);
		// Info type 1 returns the signed data, type 2 the signer certificate, and type 3 a string
		// of 14 characters.
		assertEquals(DATA, s.SOF_GetP7SignDataInfo(p7, 1));
		assertEquals("CN=cert01,O=stubs,C=CN", s.SOF_GetCertInfo(s.SOF_GetP7SignDataInfo(p7, 2), 6));
		assertEquals(14, s.SOF_GetP7SignDataInfo(p7, 3).length());
	}

	@Test
	void createsAndParsesTimeStamps() throws Exception {
		// The request is built from DATA, and the server turns it into a time-stamp response.
		String response = s.SOF_CreateTimeStampResponse(s.SOF_CreateTimeStampRequest(DATA));
		assertEquals("CN=TSA,O=stubs,C=CN", s.SOF_GetCertInfo(s.SOF_GetTimeStampInfo(response, 1), 6));
		// Info type 3 ends with the digest algorithm and the lowercase hex SHA-1 of DATA, computed
		// locally by sha1Hex.
		assertTrue(s.SOF_GetTimeStampInfo(response, 3).endsWith(";digestalg=SHA1;digest=" + sha1Hex(DATA)));
	}

	@Test
	void verifiesTimeStampsWithAConfigFoundOnTheClasspath() throws Exception {
		// The fixture config is copied into the test-classes root, so the leading-slash name below
		// is found as a classpath resource.
		Path root = Paths.get(WSSignTest.class.getResource("/").toURI());
		Files.copy(Paths.get(SignServerFixture.config()), root.resolve("wssign-test.properties"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SOF_SecurityEngineDeal c = WSSign.SOF_GetInstance("/wssign-test.properties");
		String response = c.SOF_CreateTimeStampResponse(c.SOF_CreateTimeStampRequest(DATA));
		// The stamp verifies only against the exact text that was stamped.
		assertTrue(c.SOF_VerifyTimeStamp(DATA, response));
		assertFalse(c.SOF_VerifyTimeStamp("pay 900 to Li Lei", response));
	}

	@Test
	void readsXmlSignatureInfo() throws Exception {
		String signed = s.SOF_SignDataXML("<order><amount>100</amount></order>");
		// Info type 1 returns the original XML, and type 5 returns the digest method URI (SHA-256
		// here).
		assertEquals("<order><amount>100</amount></order>", s.SOF_GetXMLSignatureInfo(signed, (short) 1));
		assertEquals("http://www.w3.org/2001/04/xmlenc#sha256", s.SOF_GetXMLSignatureInfo(signed, (short) 5));
		// Asking for info from XML that carries no signature throws SOR_GetXMLSignInfoException.
		assertThrows(SOR_GetXMLSignInfoException.class, () -> s.SOF_GetXMLSignatureInfo("<order/>", (short) 2));
	}

	@Test
	void makesRandomBytes() throws Exception {
		// The result is Base64, so its decoded length is the requested byte count.
		assertEquals(16, Base64.getDecoder().decode(s.SOF_GenRandom(16)).length);
		assertNotEquals(s.SOF_GenRandom(16), s.SOF_GenRandom(16));
	}

	@Test
	void serverRefusalsBecomeSorExceptions() throws Exception {
		// A 5-byte key is refused. "AAAA" is valid Base64 but is no certificate, PKCS#7 or time
		// stamp, and each call maps that to its own exception.
		assertThrows(SOR_EncryptDataException.class, () -> s.SOF_EncryptData(s.SOF_GenRandom(5), DATA));
		assertThrows(SOR_CertEncodeException.class, () -> s.SOF_GetCertInfo("AAAA", 1));
		assertThrows(SOR_Pkcs7EncodeException.class, () -> s.SOF_GetP7SignDataInfo("AAAA", 1));
		assertThrows(SOR_ParseException.class, () -> s.SOF_GetTimeStampInfo("AAAA", 3));
		assertThrows(SOR_NoCTLsException.class, () -> s.SOF_QueryCertTrustList("no-such-list"));
	}

	@Test
	void emptyParametersAreRefused() throws Exception {
		// An empty input, an empty list name and an unknown certificate index each raise a
		// different SOR exception.
		assertThrows(SOR_NullPointerException.class, () -> s.SOF_GetP7SignDataInfo("", 1));
		assertThrows(SOR_ParameterException.class, () -> s.SOF_SetCertTrustList("", "list"));
		assertThrows(SOR_ParameterNotSupportException.class, () -> s.SOF_GetServerCertificate(3));
	}

	@Test
	void configErrorsBecomeSorExceptions() throws Exception {
		// An empty path gives SOR_AppNotfoundException. After WSSign's flag is cleared, a missing
		// config file gives SOR_JDOMException. The finally block reloads the fixture config for
		// later tests.
		assertThrows(SOR_AppNotfoundException.class, () -> WSSign.SOF_GetInstance_bak(""));
		WSSign.setIS_INITED(false);
		try {
			assertThrows(SOR_JDOMException.class, () -> WSSign.SOF_GetInstance_bak("/no-such-config.properties"));
		} finally {
			WSSign.SOF_GetInstance_bak(SignServerFixture.config());
		}
	}

	/**
	 * Hashes the default-charset bytes of the text as two lowercase hex digits per byte, giving 40
	 * characters. Formatter treats a negative byte as unsigned, so 0x0a gives "0a" and -1 gives
	 * "ff".
	 */
	private static String sha1Hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes())) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}

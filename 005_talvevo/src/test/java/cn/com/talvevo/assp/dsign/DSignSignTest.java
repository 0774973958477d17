/*
 * Signs DATA with key cert01 in each mode shown: detached, attached, simple, subsequent, P1 and
 * attached XML, for byte data and for files, and verifies each result. TAMPERED differs from DATA
 * in one digit and must fail verification. Verify calls return 0 on success and keep details on
 * the DSign instance, such as the digest algorithm, certificate items and opened data. The last
 * test checks that failures carry the server's error code.
 */
package cn.com.talvevo.assp.dsign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.SignServerFixture;

/** Every sign mode and its verify, of data and of files, against the sign-server stand-in. */
class DSignSignTest {

	private static final byte[] DATA = "pay 100 to Li Lei".getBytes(StandardCharsets.UTF_8);
	private static final byte[] TAMPERED = "pay 900 to Li Lei".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void start() throws Exception {
		SignServerFixture.config();
	}

	@Test
	void signsAndVerifiesDataInEveryMode() {
		DSign ds = new DSign();
		String detached = ds.detachSign("cert01", DATA);
		assertEquals(0, ds.verifyDetachedSign(detached.getBytes(), DATA));
		// After the verify, the same instance answers getRndigestAlgID, and getCertInfo("VS", 0,
		// "") returns the signer's subject DN string.
		assertEquals("SHA256", ds.getRndigestAlgID());
		assertEquals("CN=cert01,O=stubs,C=CN", ds.getCertInfo("VS", 0, ""));
		assertNotEquals(0, ds.verifyDetachedSign(detached.getBytes(), TAMPERED));

		String attached = ds.attachSign("cert01", DATA);
		assertEquals(0, ds.verifyAttachedSign(attached.getBytes()));
		assertArrayEquals(DATA, ds.getByteData());

		String simple = ds.simpleSign("cert01", DATA);
		assertEquals(0, ds.simpleVerifySign(simple.getBytes(), DATA));

		String subsequent = ds.subsequentVerifySign("cert01", DATA);
		assertEquals(0, ds.verifySubsequent(subsequent.getBytes()));
		assertArrayEquals(DATA, ds.getByteData());

		// The certificate passed to p1Verify is taken from this instance's stored certificate
		// info, item 7, and is then used by a separate DSign.
		String cert = ds.getCertInfo("VS", 7, "");
		DSign p1 = new DSign();
		String p1Sig = p1.p1Sign("cert01", "SHA256", DATA);
		assertEquals(0, p1.p1Verify(cert, "SHA256", p1Sig.getBytes(), DATA));
		assertNotEquals(0, p1.p1Verify(cert, "SHA256", p1Sig.getBytes(), TAMPERED));

		String xml = "<order><amount>100</amount></order>";
		DSign xs = new DSign();
		String signedXml = xs.attachXMLSign("cert01", xml.getBytes());
		assertEquals(0, xs.verifyAttachedXMLSign(signedXml.getBytes()));
		assertEquals(xml, xs.getData());
		// Changing 100 to 900 inside the signed XML must make verification fail.
		assertNotEquals(0, xs.verifyAttachedXMLSign(signedXml.replace(">100<", ">900<").getBytes()));
	}

	@Test
	void oneDSignRunsEachCallInItsOwnMode() {
		DSign ds = new DSign();
		assertTrue(ds.p1Sign("cert01", "SHA256", DATA).length() > 0);
		assertEquals(0, ds.verifyDetachedSign(ds.detachSign("cert01", DATA).getBytes(), DATA));
		String xml = "<order><amount>100</amount></order>";
		assertEquals(0, ds.verifyAttachedXMLSign(ds.attachXMLSign("cert01", xml.getBytes()).getBytes()));
		assertEquals(0, ds.verifyAttachedSign(ds.attachSign("cert01", DATA).getBytes()));
		assertArrayEquals(DATA, ds.getByteData());
	}

	@Test
	void signsAndVerifiesFiles(@TempDir Path dir) throws Exception {
		Path in = Files.write(dir.resolve("order.txt"), DATA);
		DSign ds = new DSign();
		String detached = dir.resolve("order.p7s").toString();
		// File signing returns an empty string on success and writes to the given output path.
		assertEquals("", ds.detachSign("cert01", in.toString(), detached));
		assertEquals(0, ds.verifyDetachedSign(in.toString(), null, detached));

		String attached = dir.resolve("order.p7m").toString();
		assertEquals("", ds.attachSign("cert01", in.toString(), attached));
		// After the input is overwritten, the detached check fails, while the attached file still
		// verifies and getFile restores the original DATA.
		Files.write(in, TAMPERED);
		assertNotEquals(0, ds.verifyDetachedSign(in.toString(), null, detached));
		assertEquals(0, ds.verifyAttachedSign(attached));
		Path out = Files.createDirectory(dir.resolve("out"));
		assertEquals("order.txt", ds.getFile(out.toString()));
		assertArrayEquals(DATA, Files.readAllBytes(out.resolve("order.txt")));

		String subsequent = dir.resolve("order.sub").toString();
		assertEquals("", ds.subsequentVerifySign("cert01", in.toString(), subsequent));
		assertEquals(0, ds.verifySubsequent(subsequent));

		String cert = ds.getCertInfo("VS", 7, "");
		DSign p1 = new DSign();
		String p1Sig = p1.p1Sign("cert01", "SHA256", in.toString());
		// For files the argument order differs from the data form: the file path comes before the
		// signature bytes.
		assertEquals(0, p1.p1Verify(cert, "SHA256", in.toString(), p1Sig.getBytes()));
	}

	@Test
	void failuresCarryTheServersCode() {
		DSign ds = new DSign();
		// A failed sign returns null rather than an empty string and leaves the code and a message
		// on the instance.
		assertNull(ds.detachSign("nobody", DATA));
		assertEquals(-10701002, ds.getErrorCode());
		assertTrue(ds.getErrorMessage() != null && !ds.getErrorMessage().isEmpty());

		String detached = ds.detachSign("cert01", DATA);
		// The stream overload returns the server's code directly and also stores it. Its message
		// must not be the fixed text for a successful verification with an expired certificate.
		assertEquals(-10701104, ds.verifyDetachedSign(detached.getBytes(), new ByteArrayInputStream(TAMPERED)));
		assertEquals(-10701104, ds.getErrorCode());
		assertNotEquals("验签成功，但证书已过期", ds.getErrorMessage());
	}
}

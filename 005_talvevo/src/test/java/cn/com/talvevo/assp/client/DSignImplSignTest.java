/*
 * Signs DATA through DSignImpl in attached, subsequent, simple, detached and P1 forms, then checks
 * each verify: true for the original data, false for OTHER or a tampered signature, and an error
 * code where one is given. The last tests show that the server's error code and text reach the
 * caller. They also show that DSignImpl follows the shared Config singleton as its setters change
 * it. Tests that point at a failing server restore the fixture config in a finally block.
 */
package cn.com.talvevo.assp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.css.client.Config;

/** Attached, detached, simple, subsequent and P1 signatures through DSignImpl, and their verifies. */
class DSignImplSignTest {

	/**
	 * DATA and OTHER differ only in the amount, so a verify that passes for OTHER would mean the
	 * content is not checked.
	 */
	private static final byte[] DATA = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);
	private static final byte[] OTHER = "pay 900 to Bob".getBytes(StandardCharsets.UTF_8);

	private static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	/**
	 * Puts 'A' at the middle index, or 'B' if that byte was already 'A', so exactly one byte
	 * always changes. For length 10, index 5 changes.
	 */
	private static byte[] tamper(byte[] signature) {
		byte[] t = signature.clone();
		t[t.length / 2] = (byte) (t[t.length / 2] == 'A' ? 'B' : 'A');
		return t;
	}

	@Test
	void attachedAndSubsequentSignaturesCarryTheData(@TempDir Path dir) throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		assertEquals(0, ds.attachSign("cert01", in(DATA), sig));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		VSignResponseSet v = ds.verifyAttachSign(in(sig.toByteArray()), data);
		assertTrue(v.isSucceed());
		assertArrayEquals(DATA, data.toByteArray());
		assertEquals("CN=cert01,O=stubs,C=CN", v.getSubjectDN());
		// Verifying the tampered copy must fail.
		assertFalse(ds.verifyAttachSign(in(tamper(sig.toByteArray())), new ByteArrayOutputStream()).isSucceed());

		File file = Files.write(dir.resolve("contract.txt"), DATA).toFile();
		sig.reset();
		// The subsequent signature is made with no certificate name, from a File.
		assertEquals(0, ds.subsequentSign(null, file, sig));
		String out = dir.resolve("out").toString();
		// Verification writes the carried data under the output directory with the file's original
		// name.
		assertTrue(ds.verifySubsequentSign(in(sig.toByteArray()), out).isSucceed());
		assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("out/contract.txt")));
	}

	@Test
	void detachedAndSimpleSignaturesVerifyAgainstTheData(@TempDir Path dir) throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		assertEquals(0, ds.simpleSign("cert01", in(DATA), sig));
		assertTrue(ds.verifySimpleSign(in(DATA), in(sig.toByteArray()), null).isSucceed());
		VSignResponseSet v = ds.verifySimpleSign(in(OTHER), in(sig.toByteArray()), null);
		assertFalse(v.isSucceed());
		// Verifying against different data reports code -10701104 in the response set.
		assertEquals("-10701104", v.getErrorCode());

		File file = Files.write(dir.resolve("contract.txt"), DATA).toFile();
		sig.reset();
		assertEquals(0, ds.detachSign("cert01", file, sig));
		assertTrue(ds.verifyDetachSign(file, in(sig.toByteArray()), dir.resolve("out").toString()).isSucceed());
		// The file is rewritten with OTHER after signing, so the detached signature must no longer
		// verify.
		Files.write(file.toPath(), OTHER);
		assertFalse(ds.verifyDetachSign(file, in(sig.toByteArray()), null).isSucceed());
	}

	@Test
	void p1SignatureVerifiesWithTheCertificateName() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		assertEquals(0, ds.p1Sign("cert01", in(DATA), sig));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		assertTrue(ds.p1Verify("cert01", in(DATA), in(sig.toByteArray()), data).isSucceed());
		assertArrayEquals(DATA, data.toByteArray());
		assertFalse(ds.p1Verify("cert01", in(OTHER), in(sig.toByteArray()), null).isSucceed());
		// A P1 signature made with cert01 must not verify under cert02.
		assertFalse(ds.p1Verify("cert02", in(DATA), in(sig.toByteArray()), null).isSucceed());
	}

	@Test
	void serverErrorCodeAndTextReachTheCaller() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		assertEquals(-10701002, ds.attachSign("nobody", in(DATA), new ByteArrayOutputStream()));
		assertEquals(-10701002, ds.getErrorCode());
		assertTrue(ds.getErrorMessage().contains("nobody"), ds.getErrorMessage());
		// an answer without a Response keeps the parser's code instead of "timeout"
		ds = new DSignImpl(StreamApiFixture.configWith("ServerURL", StreamApiFixture.failingServer("/bare")));
		try {
			assertEquals(-10700104, ds.attachSign("cert01", in(DATA), new ByteArrayOutputStream()));
		} finally {
			// Rebuilding on the fixture config moves the shared Config away from the failing URL.
			new DSignImpl(StreamApiFixture.config());
		}
	}

	@Test
	void configObjectAndConfigPathsReachTheClient() throws Exception {
		String good = StreamApiFixture.config();
		new DSignImpl(good);
		Config config = Config.getInstance();
		// The loaded properties and URL are saved so the finally block can restore the shared
		// Config.
		Properties loaded = config.getConfigFileProp();
		String url = config.getServerURLStr();
		try {
			// a Config filled by its setters only
			config.setConfigFileProp(new Properties());
			DSignImpl ds = new DSignImpl(config);
			assertEquals(0, ds.attachSign(null, in(DATA), new ByteArrayOutputStream()));
			// The URL is changed on the Config after ds was built, and ds then fails. So ds reads
			// the Config when it calls, not only when it is built.
			config.setServerURLStr(StreamApiFixture.failingServer("/"));
			assertNotEquals(0, ds.attachSign(null, in(DATA), new ByteArrayOutputStream()));
			// The setting is restored right away, so the next DSignImpl starts from the good
			// Config.
			config.setConfigFileProp(loaded);
			config.setServerURLStr(url);

			// a second DSignImpl reads its own config file
			ds = new DSignImpl(StreamApiFixture.configWith("ServerURL", StreamApiFixture.failingServer("/")));
			assertNotEquals(0, ds.attachSign(null, in(DATA), new ByteArrayOutputStream()));
		} finally {
			config.setConfigFileProp(loaded);
			// Both the properties and a good DSignImpl are restored even when an assertion fails,
			// so later tests see the working config.
			new DSignImpl(good);
		}
	}
}

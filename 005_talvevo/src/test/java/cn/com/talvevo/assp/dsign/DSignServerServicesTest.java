/*
 * Calls DSign's digest, random and version services, then a bad algorithm name and an unreachable
 * server URL, checking results and error codes.
 */
package cn.com.talvevo.assp.dsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.com.talvevo.SignServerFixture;
import cn.com.talvevo.assp.css.client.Config;

/** Digest and random through the server, local random, server version. */
class DSignServerServicesTest {

	@BeforeAll
	static void start() throws Exception {
		SignServerFixture.config();
	}

	@Test
	void digestRandomAndVersion() throws Exception {
		DSign ds = new DSign();
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8));
		// The expected value is the local SHA-256 of "abc" in standard Base64: 32 bytes give 44
		// characters.
		assertEquals(Base64.getEncoder().encodeToString(sha256), ds.digest("abc", "SHA256"));
		assertEquals(16, ds.generateRandom(16, null).length);
		// With the second argument "16" the result is 32 bytes long, against 16 with null.
		assertEquals(32, ds.generateRandom(16, "16").length);
		assertEquals(8, ds.generateRandom(8).length);
		assertNotNull(ds.getServerVersion());

		// An unknown algorithm name gives null and leaves an error code on the instance.
		assertNull(ds.digest("abc", "FOO"));
		assertEquals(-10700101, ds.getErrorCode());

		Config config = Config.getInstance();
		String url = config.getServerURLStr();
		// Config is shared, so the URL is pointed at port 1 on the loopback address, where the
		// digest call fails. The old URL is put back in finally.
		config.setServerURLStr("http://127.0.0.1:1/");
		try {
			assertNull(ds.digest("abc", "SHA256"));
			assertNotEquals(0, ds.getErrorCode());
		} finally {
			config.setServerURLStr(url);
		}
	}
}

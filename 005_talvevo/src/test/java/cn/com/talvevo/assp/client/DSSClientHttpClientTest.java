/*
 * Runs DSignImpl over DSSClientHttpClientImpl, chosen through the dss.client.class key, against
 * StreamApiFixture's server and against failing or closed servers. Each test ends by building a
 * DSignImpl on the plain fixture config, so the httpclient transport and any bad URL do not reach
 * later tests.
 */
package cn.com.talvevo.assp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The commons-httpclient transport (dss.client.class): a job, the server version, and failing servers. */
class DSSClientHttpClientTest {

	private static final byte[] DATA = "pay 100 to Bob".getBytes(StandardCharsets.UTF_8);

	private static DSignImpl overHttpClient(String... keysAndValues) throws Exception {
		// The transport pair is appended after the caller's pairs. For example, ("ServerURL", url)
		// becomes four entries, with dss.client.class and the class name last.
		String[] kv = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
		kv[kv.length - 2] = "dss.client.class";
		kv[kv.length - 1] = DSSClientHttpClientImpl.class.getName();
		return new DSignImpl(StreamApiFixture.configWith(kv));
	}

	@Test
	void signsVerifiesAndGivesTheServerVersion() throws Exception {
		try {
			DSignImpl ds = overHttpClient();
			ByteArrayOutputStream sig = new ByteArrayOutputStream();
			assertEquals(0, ds.attachSign("cert01", new ByteArrayInputStream(DATA), sig));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			assertTrue(ds.verifyAttachSign(new ByteArrayInputStream(sig.toByteArray()), data).isSucceed());
			assertArrayEquals(DATA, data.toByteArray());
			assertEquals("1.0", ds.getServerVersion());
			// An unknown certificate name returns -10701002, and the error message names the
			// certificate.
			assertEquals(-10701002, ds.attachSign("nobody", new ByteArrayInputStream(DATA), sig));
			assertTrue(ds.getErrorMessage().contains("nobody"), ds.getErrorMessage());
		} finally {
			new DSignImpl(StreamApiFixture.config());
		}
	}

	@Test
	void failingOrAbsentServersGiveAnErrorInsteadOfHanging() throws Exception {
		int closedPort;
		// Port 0 binds a free port, whose number is kept. The socket closes when the block ends,
		// so nothing listens there afterwards unless the port is reused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		try {
			for (String url : new String[] { StreamApiFixture.failingServer("/"),
					"http://127.0.0.1:" + closedPort + "/" }) {
				DSignImpl ds = overHttpClient("ServerURL", url);
				// Sends 5000 zero bytes. assertTimeoutPreemptively stops the call after 30
				// seconds, so a transport that hangs fails the test instead of blocking it.
				assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertNotEquals(0,
						ds.attachSign("cert01", new ByteArrayInputStream(new byte[5000]), new ByteArrayOutputStream())));
			}
		} finally {
			new DSignImpl(StreamApiFixture.config());
		}
	}
}

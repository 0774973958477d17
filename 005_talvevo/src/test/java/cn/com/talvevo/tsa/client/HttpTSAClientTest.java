/*
 * Runs a TSA client against a live sign server and checks stamping, verification, lookup by id,
 * the server version and error codes. A single static client, built before any test from the
 * fixture's properties file, serves every test except the property-name test, which builds its
 * own. A token from signing feeds verification and lookup by its sid.
 */
package cn.com.talvevo.tsa.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.com.talvevo.SignServerFixture;

/** Time stamps signed, verified, found by id; server version. */
class HttpTSAClientTest {

	private static TSAClient client;

	@BeforeAll
	static void start() throws Exception {
		client = TSAClientFactory.newInstance(config()).getTSAClient();
	}

	/**
	 * Loads a fresh Properties on each call, so a test can change its copy without touching the
	 * shared client's settings.
	 */
	static Properties config() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(SignServerFixture.config())) {
			props.load(in);
		}
		return props;
	}

	@Test
	void stampsVerifyAndAreFoundById() throws Exception {
		byte[] data = "contract v3".getBytes(StandardCharsets.UTF_8);
		// Verification returns this SHA-256 digest, not the raw data, so the assertions compare
		// against it.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		TSASignedResult stamp = client.signTimeStamp("SHA256", data);
		TSAVerifyResult verified = client.verifyTimeStamp(stamp.getSignedData());
		assertArrayEquals(digest, verified.getData());
		assertEquals("SHA256", verified.getDigestAlg());
		assertNotNull(verified.getSignedTime());
		// Lookup by the stamp's sid must return byte-for-byte the token signing produced.
		assertArrayEquals(stamp.getSignedData(), client.findTimeStampByID(stamp.getTsaSid()));

		TSASignedResult byDigest = client.signTimeStampByDigest("SHA256", digest);
		assertArrayEquals(digest, client.verifyTimeStamp(byDigest.getSignedData()).getData());
		assertNotNull(client.getServerVersion());
	}

	@Test
	void serverUrlIsReadUnderTheClientsPropertyName() throws Exception {
		Properties props = config();
		// Moves the URL from key "ServerURL" to the client's constant. If that key is missing,
		// remove returns null and setProperty throws NullPointerException.
		props.setProperty(TSAClient.PROPERTY_SERVER_URL, (String) props.remove("ServerURL"));
		assertNotNull(TSAClientFactory.newInstance(props).getTSAClient().getServerVersion());
	}

	@Test
	void unknownIdAndBrokenStampAreRefused() throws Exception {
		assertEquals("-10705001", assertThrows(TSAException.class, () -> client.findTimeStampByID("404")).getCode());
		byte[] token = client.signTimeStamp("SHA256", new byte[] { 1, 2, 3 }).getSignedData();
		// Flipping the low bit of the fifth-from-last byte corrupts the token, so verification
		// must fail with the expected code.
		token[token.length - 5] ^= 1;
		assertEquals("-10701104", assertThrows(TSAException.class, () -> client.verifyTimeStamp(token)).getCode());
	}

	@Test
	void unknownDigestIsRefusedWithItsMessage() {
		TSAException e = assertThrows(TSAException.class, () -> client.signTimeStamp("NODIGEST", new byte[] { 1 }));
		assertTrue(e.getMessage().contains("do local digest TSAType [rfc3161]"), e.getMessage());
	}
}

/*
 * Covers DSignImpl's server services: a digest checked against a local SHA-256, symmetric
 * encryption by key number, time stamps and their lookup by id, the server version, and random
 * bytes. Failures come back either as negative return codes with getErrorMessage or as response
 * sets with isSucceed false and getErrorCode. Each test builds its DSignImpl on StreamApiFixture's
 * config.
 */
package cn.com.talvevo.assp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;

/** Server digest, symmetric encryption by key number, time stamps, server version and random data. */
class DSignImplServicesTest {

	private static final byte[] DATA = "account 6222 0000 1111".getBytes(StandardCharsets.UTF_8);

	private static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	@Test
	void digestVersionAndRandom() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(DATA);
		// The server returns the digest as Base64 ASCII text, which is compared with the Base64 of
		// the digest computed here.
		assertEquals(Base64.getEncoder().encodeToString(sha256),
				new String(ds.doDigest("SHA256", in(DATA)).getDigestedData(), StandardCharsets.US_ASCII));
		assertEquals("1.0", ds.getServerVersion());
		byte[] random = ds.generateRandomData(16);
		assertEquals(16, random.length);
		// Two 16-byte draws differing shows the bytes are not fixed.
		assertFalse(Arrays.equals(random, ds.generateRandomData(16)));
	}

	@Test
	void symmetricEncryptionComesBack() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream cipher = new ByteArrayOutputStream();
		// Keys are chosen by number, passed as a string.
		assertEquals(0, ds.symmEncrypt("1", in(DATA), cipher));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertTrue(ds.symmDecrypt("1", in(cipher.toByteArray()), back).isSucceed());
		assertArrayEquals(DATA, back.toByteArray());

		// Decrypting with key 2 does not throw; the response set reports failure with code
		// -10704204.
		SymmDecryptResponseSet wrongKey = ds.symmDecrypt("2", in(cipher.toByteArray()), new ByteArrayOutputStream());
		assertFalse(wrongKey.isSucceed());
		assertEquals("-10704204", wrongKey.getErrorCode());
		// An unknown key number returns -10701003, and the message names the number.
		assertEquals(-10701003, ds.symmEncrypt("99", in(DATA), new ByteArrayOutputStream()));
		assertTrue(ds.getErrorMessage().contains("99"), ds.getErrorMessage());
		// the earlier failure does not stick to the next good call
		assertEquals(0, ds.symmEncrypt("1", in(DATA), new ByteArrayOutputStream()));
	}

	@Test
	void timeStampsVerifyAndAreFoundById() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream token = new ByteArrayOutputStream();
		TSASignResponseSet signed = ds.signTimeStamp("SHA256", in(DATA), token);
		assertTrue(signed.isSucceed());

		// The second argument is null, so the token is verified with nowhere to write data.
		TSAVerifyResponseSet verified = ds.verifyTimeStamp(in(token.toByteArray()), null);
		assertTrue(verified.isSucceed());
		assertEquals("SHA256", verified.getDigestalg());
		// The signed time is expected in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(verified.getSignedTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"),
				verified.getSignedTime());
		// A fixed Base64 string that is not a token must fail verification.
		assertFalse(ds.verifyTimeStamp(in("bm90IGEgc3RhbXA=".getBytes()), null).isSucceed());

		ByteArrayOutputStream found = new ByteArrayOutputStream();
		// The tsaSid from the sign response fetches the identical token; an unknown id returns
		// -10705001.
		assertEquals(0, ds.findTimeStampById(signed.getTsaSid(), found));
		assertArrayEquals(token.toByteArray(), found.toByteArray());
		assertEquals(-10705001, ds.findTimeStampById("999", found));
	}
}

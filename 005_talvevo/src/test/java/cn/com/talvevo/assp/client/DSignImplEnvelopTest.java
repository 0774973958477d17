package cn.com.talvevo.assp.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.css.client.Config;

/** Envelopes, signed envelopes composed by the client, and signed envelopes made by the server (DSSClient). */
class DSignImplEnvelopTest {

	private static final String[] TO = { "cert02" };
	// not XML-safe, so it must travel Base64
	private static final byte[] DATA = "salary <list> & 2024\u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);

	private static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	@Test
	void envelopesOpenBackToTheInput(@TempDir Path dir) throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream env = new ByteArrayOutputStream();
		assertEquals(0, ds.encryptEnvelop(TO, in(DATA), env));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		DecryptEnvelopResponseSet r = ds.decryptEnvelop(in(env.toByteArray()), back);
		assertTrue(r.isSucceed());
		assertArrayEquals(DATA, back.toByteArray());
		assertNotNull(r.getSerialnumber());

		File file = Files.write(dir.resolve("list.txt"), DATA).toFile();
		env.reset();
		assertEquals(0, ds.encryptEnvelop(TO, file, env));
		assertTrue(ds.decryptEnvelop(in(env.toByteArray()), dir.resolve("out").toString()).isSucceed());
		assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("out/list.txt")));

		assertEquals(-10701002, ds.encryptEnvelop(new String[] { "nobody" }, in(DATA), env));
		r = ds.decryptEnvelop(in("bm90IGFuIGVudmVsb3Bl".getBytes()), back);
		assertFalse(r.isSucceed());
		assertEquals("-10704204", r.getErrorCode());
	}

	@Test
	void signedEnvelopesComposedByTheClientOpenAndVerify() throws Exception {
		DSignImpl ds = new DSignImpl(StreamApiFixture.config());
		ByteArrayOutputStream env = new ByteArrayOutputStream();
		assertEquals(0, ds.encryptSignedEnvelop("cert01", TO, in(DATA), env));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		DecryptEnvelopResponseSet r = ds.decryptSignedEnvelop(in(env.toByteArray()), back);
		assertTrue(r.isSucceed());
		assertArrayEquals(DATA, back.toByteArray());
		assertEquals("CN=cert01,O=stubs,C=CN", r.getSubjectDN());
		// without a store for the data the signature is still checked
		assertTrue(ds.decryptSignedEnvelop(in(env.toByteArray()), (OutputStream) null).isSucceed());
		// an unknown signer fails with the server's own text
		assertEquals(-10701002, ds.encryptSignedEnvelop("nobody-9", TO, in(DATA), env));
		assertTrue(ds.getErrorMessage().contains("nobody-9"), ds.getErrorMessage());
	}

	@Test
	void signedEnvelopesMadeByTheServerOpenThroughTheDSSClient(@TempDir Path dir) throws Exception {
		new DSignImpl(StreamApiFixture.config());
		DSSClient client = DSSClientFactory.newInstance(Config.getInstance()).newClient();
		client.connect();
		byte[] env = client.encryptSignEnvelop("cert01", TO, in(DATA), "3DES", "SHA256").readAllBytes();
		client.close();
		client.connect();
		DecryptEnvelopResponseSet r = client.decryptSignEnvelop(in(env));
		client.close();
		assertTrue(r.isSucceed());
		assertArrayEquals(DATA, Base64.getMimeDecoder().decode(r.getSourceDataStream().readAllBytes()));

		// the File form signs with the configured AppID
		File file = Files.write(dir.resolve("list.txt"), DATA).toFile();
		File envFile = dir.resolve("list.env").toFile();
		client.connect();
		client.encryptSignEnvelop(TO, file, envFile, "3DES", "SHA256");
		client.close();
		client.connect();
		try (InputStream envIn = new FileInputStream(envFile)) {
			r = client.decryptSignEnvelop(envIn);
		}
		client.close();
		assertTrue(r.isSucceed());
		assertEquals("CN=cert01,O=stubs,C=CN", r.getSubjectDN());
		assertArrayEquals(DATA, Base64.getMimeDecoder().decode(r.getSourceDataStream().readAllBytes()));

		client.connect();
		assertFalse(client.decryptSignEnvelop(in("bm90IGFuIGVudmVsb3Bl".getBytes())).isSucceed());
		client.close();
	}
}

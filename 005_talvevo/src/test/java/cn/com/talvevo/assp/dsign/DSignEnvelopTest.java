/*
 * Runs DSign's envelope operations end to end and compares each opened result with the input. The
 * operations are plain and signed envelopes of byte data, of files, and of a file handled in
 * packages. TO names the one recipient used throughout, and cert01 signs the signed variants.
 * After a file is opened, getFile writes it out under its original name into a given directory.
 * SignServerFixture.config() runs once before all tests.
 */
package cn.com.talvevo.assp.dsign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.SignServerFixture;
import cn.com.talvevo.assp.css.client.Config;

/** Envelopes and signed envelopes of data, files and block-wise ("LV package") big files. */
class DSignEnvelopTest {

	private static final String[] TO = { "cert02" };
	private static final byte[] DATA = "salary list 2024".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void start() throws Exception {
		SignServerFixture.config();
	}

	@Test
	void envelopesOfDataOpenBackToTheInput() {
		DSign ds = new DSign();
		String envelope = ds.encryptEnvelop(TO, DATA);
		// decryptEnvelop returns 0 on success and keeps the opened data on the DSign instance,
		// where getByteData reads it.
		assertEquals(0, ds.decryptEnvelop(envelope.getBytes()));
		assertArrayEquals(DATA, ds.getByteData());

		// The signed envelope takes its data as a list, and the byte array is its one Object
		// element.
		String signed = ds.encryptSignedEnvelop("cert01", TO, new ArrayList<>(Arrays.asList((Object) DATA)));
		assertEquals(0, ds.decryptSignedEnvelop(signed.getBytes()));
		assertArrayEquals(DATA, ds.getByteData());

		// An unknown recipient gives an empty string instead of an envelope and sets the error
		// code on the instance.
		assertEquals("", ds.encryptEnvelop(new String[] { "nobody" }, DATA));
		assertEquals(-10701002, ds.getErrorCode());
		// Bytes that are not an envelope must give a non-zero result.
		assertNotEquals(0, ds.decryptEnvelop("bm90IGFuIGVudmVsb3Bl".getBytes()));
	}

	@Test
	void envelopesOfFilesOpenBackToTheInput(@TempDir Path dir) throws Exception {
		Path in = Files.write(dir.resolve("list.txt"), DATA);
		Path out = Files.createDirectory(dir.resolve("out"));
		DSign ds = new DSign();
		// For file envelopes, an empty string means the envelope was written to the given output
		// path.
		assertEquals("", ds.encryptEnvelop(TO, in.toString(), dir.resolve("list.env").toString()));
		assertEquals(0, ds.decryptEnvelop(dir.resolve("list.env").toString()));
		assertEquals("list.txt", ds.getFile(out.toString()));
		assertArrayEquals(DATA, Files.readAllBytes(out.resolve("list.txt")));

		String signed = dir.resolve("list.senv").toString();
		ds.encryptSignedEnvelop("cert01", TO, in.toString(), signed);
		// The earlier output is deleted so the following check sees the file written by the signed
		// envelope, not a left-over copy.
		Files.delete(out.resolve("list.txt"));
		assertEquals(0, ds.decryptSignedEnvelop(signed));
		assertEquals("list.txt", ds.getFile(out.toString()));
		assertArrayEquals(DATA, Files.readAllBytes(out.resolve("list.txt")));
	}

	@Test
	void bigFilesGoBlockWiseAndComeBack(@TempDir Path dir) throws Exception {
		byte[] big = new byte[2500];
		new Random(7).nextBytes(big);
		String in = Files.write(dir.resolve("big.bin"), big).toString();
		// Config is one shared instance, so the block-wise methods run here with a package size of
		// 1. The size is set back to 1024 in finally so other tests are not affected.
		Config.getInstance().setPackageSize(1);
		try {
			DSign ds = new DSign();
			String pkg = dir.resolve("big.env").toString();
			assertEquals(0, ds.bigEncryptEnvelop(TO, in, pkg));
			assertEquals(0, ds.bigDecryptEnvelop(pkg, dir.resolve("e").toString()));
			// Opened files land under the given directory with the input's name, for example
			// e/big.bin.
			assertArrayEquals(big, Files.readAllBytes(dir.resolve("e/big.bin")));

			String signed = dir.resolve("big.senv").toString();
			assertEquals(0, ds.bigEncryptSignedEnvelop("cert01", TO, in, signed));
			assertEquals(0, ds.bigDecryptSignedEnvelop(signed, dir.resolve("s").toString()));
			assertArrayEquals(big, Files.readAllBytes(dir.resolve("s/big.bin")));
			try (InputStream pkgIn = new FileInputStream(signed)) {
				// unpack is given the signed package stream after its first 8 bytes. It writes the
				// file into the directory path, which ends with a slash.
				pkgIn.readNBytes(8);
				ds.unpack(pkgIn, Files.createDirectory(dir.resolve("u")).toString() + "/");
			}
			assertArrayEquals(big, Files.readAllBytes(dir.resolve("u/big.bin")));

			String attached = dir.resolve("big.p7m").toString();
			assertEquals(0, ds.bigAttachSign("cert01", in, attached));
			assertEquals(0, ds.bigVerifyAttachedSign(attached, dir.resolve("a").toString()));
			assertArrayEquals(big, Files.readAllBytes(dir.resolve("a/big.bin")));

			String detached = dir.resolve("big.p7s").toString();
			assertEquals(0, ds.bigDetachSign("cert01", in, detached));
			assertEquals(0, ds.bigVerifyDetachedSign(detached, in, dir.resolve("d").toString()));
		} finally {
			Config.getInstance().setPackageSize(1024);
		}
	}
}

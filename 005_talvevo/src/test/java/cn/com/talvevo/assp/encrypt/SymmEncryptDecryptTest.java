/*
 * Encrypts and decrypts with SymmEncrypt and SymmDecrypt, both built from the fixture's config
 * path, by key number, for byte data and for files. It also checks the error codes for a bad key
 * number, a wrong key and a missing file.
 */
package cn.com.talvevo.assp.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.SignServerFixture;

/** Symmetric encryption by key number, of data and of files, and back. */
class SymmEncryptDecryptTest {

	private static final byte[] DATA = "account 6222 0000 1111".getBytes(StandardCharsets.UTF_8);

	@Test
	void encryptsAndDecryptsDataAndFiles(@TempDir Path dir) throws Exception {
		String config = SignServerFixture.config();
		SymmEncrypt enc = new SymmEncrypt(config);
		SymmDecrypt dec = new SymmDecrypt(config);
		byte[] cipher = enc.symmEncrypt("1", DATA);
		assertArrayEquals(DATA, dec.symmDecrypt("1", cipher));

		Path in = Files.write(dir.resolve("accounts.txt"), DATA);
		String encrypted = dir.resolve("accounts.enc").toString();
		// File encryption returns an empty string on success. Decryption returns 0 and keeps the
		// file for getFile, which writes it under its original name.
		assertEquals("", enc.symmEncrypt("1", in.toString(), encrypted));
		assertEquals(0, dec.symmDecrypt("1", encrypted));
		Path out = Files.createDirectory(dir.resolve("out"));
		assertEquals("accounts.txt", dec.getFile(out.toString()));
		assertArrayEquals(DATA, Files.readAllBytes(out.resolve("accounts.txt")));
	}

	@Test
	void serverErrorsAreReportedAndDoNotStick(@TempDir Path dir) throws Exception {
		String config = SignServerFixture.config();
		SymmEncrypt enc = new SymmEncrypt(config);
		// Key "99" gives null and the code "-10701003" as a string. The next call with key "1"
		// must still succeed, so an error does not stay on the instance.
		assertNull(enc.symmEncrypt("99", DATA));
		assertEquals("-10701003", enc.getErrorCode());
		assertNotNull(enc.getErrorMessage());
		assertNotNull(enc.symmEncrypt("1", DATA));

		Path in = Files.write(dir.resolve("a.txt"), DATA);
		String encrypted = dir.resolve("a.enc").toString();
		enc.symmEncrypt("1", in.toString(), encrypted);
		SymmDecrypt dec = new SymmDecrypt(config);
		// Decrypting with key "2" a file made with key "1" fails, and the same SymmDecrypt then
		// succeeds with "1".
		assertNotEquals(0, dec.symmDecrypt("2", encrypted));
		assertEquals(0, dec.symmDecrypt("1", encrypted));
		// A missing input file gives -10700001 as the int result and the same code as a string
		// from getErrorCode.
		assertEquals(-10700001, dec.symmDecrypt("1", dir.resolve("missing.enc").toString()));
		assertEquals("-10700001", dec.getErrorCode());
	}
}

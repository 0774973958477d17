package app.report;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.xerces.impl.dv.util.Base64;

public class PasswordHasher {

	private static String algorithm = "SHA1";

	private static int digestLength = 20;

	private static final String charset = "UTF-8";

	/**
	 * Encrypt the specified plaintext password and prefix it with its digest.
	 * 
	 * @param password
	 *            the plaintext password
	 * 
	 * @return Base64 of the digest followed by the encrypted password
	 */
	public static String hash(String password, String secret) {
		byte[] encrypted = null;
		if (secret == null) {
			encrypted = new PbeEncryptor().encrypt(toUtf8Bytes(password));
		} else {
			encrypted = new PbeEncryptor().encrypt(toUtf8Bytes(password),
					secret);
		}

		// Compute the digest (20 bytes)
		byte[] digest = null;
		try {
			MessageDigest diction = MessageDigest.getInstance(algorithm);
			digest = diction.digest(encrypted);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

		// Save bytes in one array
		byte[] savedBytes = new byte[digest.length + encrypted.length];
		System.arraycopy(digest, 0, savedBytes, 0, digest.length);
		System.arraycopy(encrypted, 0, savedBytes, digest.length,
				encrypted.length);

		// Encode the array of bytes to a string and return it
		return Base64.encode(savedBytes);
	}

	/**
	 * Check the digest of the saved password and decrypt it.
	 * 
	 * @param savedPassword
	 *            the saved base64 encoded password
	 * 
	 * @return the decrypted password
	 */
	public static String verify(String savedPassword, String secret) {
		try {
			byte[] savedBytes = Base64.decode(savedPassword);
			if (savedBytes == null) {
				throw new GeneralSecurityException("null.pass");
			}

			// Create the digest engine
			MessageDigest diction = MessageDigest.getInstance(algorithm);

			// Save digest value from the array
			byte[] digest = new byte[digestLength];
			System.arraycopy(savedBytes, 0, digest, 0, digestLength);

			// Save encrypted value from the array
			byte[] encrypted = new byte[savedBytes.length - digestLength];
			System.arraycopy(savedBytes, digestLength, encrypted, 0, savedBytes.length
					- digestLength);

			// Fail if the hashes don't match
			if (!Arrays.equals(digest, diction.digest(encrypted))) {
				throw new GeneralSecurityException("hash.error");
			}
			byte[] encoded = null;
			if (secret == null) {
				encoded = new PbeEncryptor().decrypt(encrypted);
			} else {
				encoded = new PbeEncryptor().decrypt(encrypted, secret);
			}
			return toUtf8String(encoded);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static final byte[] toUtf8Bytes(String text) {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	private static final String toUtf8String(byte[] bytes) {
		try {
			return new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	// 不声明地重新抛出受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

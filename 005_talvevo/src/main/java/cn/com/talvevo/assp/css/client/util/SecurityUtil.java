package cn.com.talvevo.assp.css.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Local message digests (used when the client hashes before sending, and to check a digest
 * returned by the server).
 * <p>
 * Algorithm names come from the configuration or from the server ("SHA1", "SHA-1", "SHA256",
 * "MD5", ...); they are mapped to JCA names. An algorithm that no installed provider offers
 * (for instance SM3 without a provider for it) raises NoSuchAlgorithmException.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static byte[] doDigest(byte[] data, String alg) throws NoSuchAlgorithmException {
        MessageDigest md = getDigest(alg);
        return md.digest(data == null ? new byte[0] : data);
    }

    public static byte[] doDigest(InputStream in, String alg) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = getDigest(alg);
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    static MessageDigest getDigest(String alg) throws NoSuchAlgorithmException {
        if (alg == null || alg.trim().length() == 0) {
            throw new NoSuchAlgorithmException("digest algorithm is empty");
        }
        return MessageDigest.getInstance(toJcaName(alg.trim()));
    }

    /** "SHA1" → "SHA-1", "SHA256" → "SHA-256", ...; other names are kept as given. */
    static String toJcaName(String alg) {
        String u = alg.toUpperCase(Locale.ROOT);
        switch (u) {
            case "SHA1":
            case "SHA-1":
                return "SHA-1";
            case "SHA224":
                return "SHA-224";
            case "SHA256":
                return "SHA-256";
            case "SHA384":
                return "SHA-384";
            case "SHA512":
                return "SHA-512";
            default:
                return alg;
        }
    }
}

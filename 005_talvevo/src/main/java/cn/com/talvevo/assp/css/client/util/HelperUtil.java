package cn.com.talvevo.assp.css.client.util;

/**
 * Small conversion helpers.
 */
public final class HelperUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HelperUtil() {
    }

    /**
     * Hex text of the bytes, two upper-case digits per byte (as {@code ResponseParser.ToHexString}).
     * Null gives null.
     */
    public static String bytesToHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[b[i] & 0x0F];
        }
        return new String(out);
    }
}

package cn.com.talvevo.assp.css.client.util;

/**
 * Null / empty tests used by the sign, encrypt and angel clients.
 */
public final class CommUtil {

    private CommUtil() {
    }

    /** True for null, "" and a string of blanks only. */
    public static boolean isNull(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** True for null and an empty array. */
    public static boolean isNull(byte[] b) {
        return b == null || b.length == 0;
    }

    public static boolean isNotNull(String s) {
        return !isNull(s);
    }

    public static boolean isNotNull(byte[] b) {
        return !isNull(b);
    }
}

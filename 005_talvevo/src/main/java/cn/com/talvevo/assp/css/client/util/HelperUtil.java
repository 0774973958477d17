package cn.com.talvevo.assp.css.client.util;

import cn.com.talvevo.assp.css.util.parser.ResponseParser;

/**
 * Small conversion helpers.
 */
public final class HelperUtil {

    private HelperUtil() {
    }

    /**
     * Hex text of the bytes, two upper-case digits per byte ({@code ResponseParser.ToHexString}).
     * Null gives null.
     */
    public static String bytesToHexString(byte[] b) {
        return b == null ? null : ResponseParser.ToHexString(b);
    }
}

package cn.com.talvevo.assp.css.client.util;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks) for the CSS client.
 * <p>
 * Decoding is lenient about white space: servers may wrap Base64 text in CR/LF lines, and
 * several callers hand server text to {@link #decode(String)} without cleaning it first.
 * Null input gives null; text that is not Base64 gives null (callers such as
 * {@code WSSign.SOF_GetTimeStampInfo} test for that).
 */
public final class Base64 {

    private Base64() {
    }

    /** Encodes to Base64 text, returned as ASCII bytes. */
    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encode(data);
    }

    /** Encodes to Base64 text. */
    public static String encodeBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text, ignoring white space (CR, LF, blanks, tabs). */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        String clean = stripWhitespace(text);
        try {
            return java.util.Base64.getDecoder().decode(clean);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Decodes Base64 text given as (ASCII) bytes, ignoring white space. */
    public static byte[] decode(byte[] text) {
        if (text == null) {
            return null;
        }
        return decode(new String(text, StandardCharsets.ISO_8859_1));
    }

    static String stripWhitespace(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (sb == null) {
                    sb = new StringBuilder(s.length());
                    sb.append(s, 0, i);
                }
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}

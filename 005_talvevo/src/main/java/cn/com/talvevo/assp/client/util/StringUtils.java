package cn.com.talvevo.assp.client.util;

/**
 * String tests of the stream client (on commons-lang).
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang.StringUtils.isEmpty(s);
    }
}

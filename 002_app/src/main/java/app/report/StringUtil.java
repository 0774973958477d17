/*
 * Scans XML fragments as plain strings, without a parser. It extracts an element's text or a
 * quoted attribute value after URL-decoding, cuts a string between two markers, parses locale
 * strings and tests values for emptiness. Lookups use indexOf, so they find the first occurrence
 * of a tag or key anywhere in the text, including inside longer names or values.
 */
package app.report;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class StringUtil {

    /**
     * URL解码XML字符串，抽取指定节点标记内的值。 如果xml为空，或没有该标记返回null。
     * 
     * @param tag
     *            XML节点标记
     * @param xml
     *            XML字符串
     * @return 节点值
     */
    public static String getElementValue(String tag, String xml) {
        if (xml == null)
            return null;
        String value;
        value = xml;
        String endTag = new StringBuilder("</").append(tag).toString();
        try {
            // Decoding turns + into a space and %xx escapes into characters. If decoding throws,
            // the raw xml is searched instead.
            value = URLDecoder.decode(xml);
        } catch (Exception e) {
        }
        // The tag is searched without angle brackets. Example: tag amt in '<amt>12 </amt>' is
        // found at 1, start moves to 4 and then past '>' to 5, and '</amt' is found at 8, so the
        // result is '12'.
        int start = value.indexOf(tag);
        if (start == -1)
            return null;
        // Spaces and '>' after the tag are skipped so that the value starts at its first real
        // character.
        start += tag.length();
        // 跳过标记后的空格和'>'字符
        while (value.charAt(start) == ' ' || value.charAt(start) == '>')
            start++;
        int end = value.indexOf(endTag);
        // Returns null when the closing tag is missing or comes before the value's start.
        if (end == -1 || start > end)
            return null;
        // An element with nothing between its tags, such as <amt></amt>, gives an empty string
        // rather than null.
        if (start == end)
            return "";
        return value.substring(start, end).trim();
    }

    /**
     * 
     * 取出str中从open首次出现处到close最后出现处（含两者）的内容。
     * 
     * @param str
     *            the String containing the substring, may be null
     * @param open
     *            the String identifying the start of the substring, may
     *            be null
     * @param close
     *            the String identifying the end of the substring, may
     *            be null
     * @return the substring, or <code>str</code> if any argument is null
     */
    public static String substringBetween(String str, String open, String close) {

        if (str == null || open == null || close == null)
            return str;

        // Uses the first open and the last close, so repeated sections are spanned as one block.
        int openPos = str.indexOf(open);
        int closePos = str.lastIndexOf(close);
        // A missing open starts at 0, and a missing or too-early close runs to the end, so the
        // result falls back to part or all of str rather than null. Example: 'a<b>x</b>c' with
        // '<b>' and '</b>' gives '<b>x</b>'.
        if (openPos < 0)
            openPos = 0;
        if (closePos < 0 || closePos + close.length() < openPos)
            closePos = str.length();
        else
            closePos += close.length();
        return str.substring(openPos, closePos);
    }

    public static String trimOutside(String str, String open, String close) {
        return substringBetween(str, open, close);
    }

    public static String getAttributeValue(String key, String element) {
        String result = element;
        if (element == null)
            return null;
        try {
            result = URLDecoder.decode(element);
        } catch (Exception e) {
        }
        int start = result.indexOf(key);
        if (start == -1)
            return null;
        start += key.length();
        while (result.charAt(start) == ' ')
            start++;
        // Only key='value' or key="value" is accepted, with optional spaces around '='. An
        // unquoted value gives null.
        if (result.charAt(start) != '=')
            return null;
        start++;
        while (result.charAt(start) == ' ')
            start++;
        char part = result.charAt(start);
        if (part == '\'' || part == '"') {
            start++;
            int end = result.indexOf(part, start);
            if (end < 0)
                return null;
            String value = result.substring(start, end).trim();
            // After trimming, values longer than 10 characters are rejected with null. Example:
            // id="abc" gives abc.
            if (value.length() > 10)
                return null;
            return value;
        }
        return null;
    }

    public static Locale parseLocale(String locale) {
        if (locale == null)
            return null;
        // Example: en_us_posix gives language en, country US and variant POSIX. Four or more parts
        // pass the whole string to Locale as the language.
        String[] parts = locale.split("_");
        if (parts.length == 1)
            return new Locale(parts[0].toLowerCase());
        else if (parts.length == 2)
            return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
        else if (parts.length == 3)
            return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase(),
                    parts[2].toUpperCase());
        else
            return new Locale(locale);
    }

    /**
     * 判断一个对象的值是否为空，一般指null或字符串长度为0
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        // A CharSequence made only of spaces is not empty by this test.
        if (value instanceof CharSequence) {
            if (((CharSequence) value).length() == 0) {
                return true;
            }
            return false;
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map) value).isEmpty();
        }
        // An Object array is empty only if every element is empty by this same test, so an empty
        // array and {null, ""} both count as empty. Anything else, including primitive arrays such
        // as int[], never counts as empty.
        if (value instanceof Object[]) {
            Object[] strings = (Object[]) value;
            boolean result = true;
            for (int i = 0; i < strings.length; i++) {
                if (!isEmptyValue(strings[i])) {
                    result = false;
                    break;
                }
            }
            return result;
        }
        return false;
    }
}

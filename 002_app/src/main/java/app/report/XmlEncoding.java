/*
 * Reads and rewrites the encoding pseudo-attribute of an XML declaration by plain string search,
 * and decodes XML bytes with the charset that the declaration names. decodeXml decodes once with
 * the platform default charset to find the declaration, then decodes again with the named charset.
 */
package app.report;

import java.io.UnsupportedEncodingException;

public class XmlEncoding {

    protected static String getEncoding(String xml) {
        if (xml == null)
            return null;
        int start = xml.indexOf("encoding=");
        if (start == -1)
            return null;
        // The offset is the length of encoding= plus one, which skips the opening quote. Example:
        // for encoding="UTF-8", start lands on U and the next double quote ends the value.
        start += "encoding=\\".length();
        int end = xml.indexOf("\"", start);
        int end2 = xml.indexOf("'", start);
        if (end == -1 && end2 == -1)
            return null;
        // The nearer of the two quote kinds ends the value, so single-quoted values work too.
        if (end2 > 0 && (end == -1 || end2 < end))
            end = end2;
        String encoding = xml.substring(start, end).trim();
        // Names longer than 20 characters are treated as absent.
        if (encoding.length() > 20)
            return null;
        return encoding;

    }

    protected static String replaceEncoding(String xml, String encoding) {
        // 当编码不同时，重设xml字符串的编码关键字
        if (xml == null)
            return null;
        int start = xml.indexOf("encoding=");
        if (start == -1)
            return xml;
        start += "encoding=\\".length();
        int end = xml.indexOf("\"", start);
        int end2 = xml.indexOf("'", start);
        if (end == -1 && end2 == -1)
            return null;
        if (end2 > 0 && (end == -1 || end2 < end))
            end = end2;
        // A value longer than 20 characters leaves the xml unchanged.
        if (end - start > 20)
            return xml;
        // Only the text between the quotes is replaced; the quotes and everything around them
        // stay.
        return xml.substring(0, start) + encoding.trim() + xml.substring(end);

    }

    public static String replaceEncoding(byte[] xmlBytes, String encoding)
            throws UnsupportedEncodingException {
        return XmlEncoding.replaceEncoding(XmlEncoding.decodeXml(xmlBytes),
                encoding);
    }

    public static String decodeXml(byte[] xmlBytes)
            throws UnsupportedEncodingException {
        String encoding = getEncoding(new String(xmlBytes));
        if (encoding != null) {
            return new String(xmlBytes, encoding);
        }
        return new String(xmlBytes);
    }
}

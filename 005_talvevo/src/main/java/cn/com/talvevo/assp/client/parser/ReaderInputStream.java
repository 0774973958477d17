package cn.com.talvevo.assp.client.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * An InputStream of the characters of a Reader, encoded with the named charset
 * (commons-io's ReaderInputStream). An unknown charset name is reported as an IOException,
 * which is what the callers catch.
 */
public class ReaderInputStream extends org.apache.commons.io.input.ReaderInputStream {

    @SuppressWarnings("deprecation")
    public ReaderInputStream(Reader reader, String charsetName) throws IOException {
        super(reader, toCharset(charsetName));
    }

    private static Charset toCharset(String charsetName) throws UnsupportedEncodingException {
        if (charsetName == null) {
            return Charset.defaultCharset();
        }
        try {
            return Charset.forName(charsetName);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
    }
}

/*
 * Copies the whole of an input stream or reader into memory as soon as it is set, then gives
 * StreamSource a new in-memory stream over that copy. The copied bytes or chars stay in fields,
 * and toString decodes them, using the charset named by the XML declaration for bytes.
 */
package app.report;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.stream.StreamSource;

/**
 * 由于streamSource，在调用transform后不能重用，因此在这里优化，使得在构造后，
 * 读入保存成byte[]，使得以后可以重用。
 * 
 */
public class ReusableStreamSource extends StreamSource {
    /**
     * Holds the last stream's full content; setting null leaves it unchanged.
     */
    private byte[] inputBytes;

    private char[] readerChars;

    /**
     * StreamSource's constructors call setInputStream or setReader, so the overrides below copy
     * the constructor argument as well.
     */
    public ReusableStreamSource(InputStream inputStream) {
        super(inputStream);
    }

    public ReusableStreamSource(InputStream inputStream, String s) {
        super(inputStream, s);
    }

    public ReusableStreamSource(Reader r) {
        super(r);
    }

    public ReusableStreamSource(Reader r, String s) {
        super(r, s);
    }

    /**
     * The string is wrapped in a StringReader, so it ends up in readerChars rather than
     * inputBytes.
     */
    public ReusableStreamSource(String xmldata) {
        super(new StringReader(xmldata));
    }

    /**
     * The array passes through setInputStream and is copied into inputBytes.
     */
    public ReusableStreamSource(byte[] xmldata) {
        super((new java.io.ByteArrayInputStream(xmldata)));
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        // A null only clears the parent's stream and leaves any earlier buffer in place.
        if (inputStream == null) {
            super.setInputStream(inputStream);
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytesIn = new byte[512];
        int read = 0;
        try {
            // Reads to the end in 512-byte blocks. The caller's stream is closed in every case, so
            // the caller cannot use it after this call.
            while ((read = inputStream.read(bytesIn)) >= 0) {
                bos.write(bytesIn, 0, read);
            }
        } catch (IOException e) {
            // IOException is wrapped unchecked because the overridden setter declares no checked
            // exceptions.
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        inputBytes = bos.toByteArray();
        // The parent receives a stream over the copy, not the caller's stream.
        super.setInputStream(new java.io.ByteArrayInputStream(inputBytes));
    }

    @Override
    public void setReader(Reader reader) {
        if (reader == null) {
            super.setReader(reader);
            return;
        }
        CharArrayWriter caw = new CharArrayWriter();
        char[] buffer = new char[512];
        int numRead = 0;
        try {
            while ((numRead = reader.read(buffer)) >= 0) {
                caw.write(buffer, 0, numRead);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        readerChars = caw.toCharArray();
        super.setReader(new CharArrayReader(readerChars));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        try {
            if (inputBytes != null) {
                // The bytes are decoded with the charset named in their own XML declaration. If
                // that name is unsupported, the platform default is used instead.
                result.append(XmlEncoding.decodeXml(inputBytes));
            }
        } catch (UnsupportedEncodingException e) {
            result.append(new String(inputBytes));
        }
        // If both a stream and a reader were set, the result is the byte text followed by the char
        // text.
        if (readerChars != null) {
            result.append(new String(readerChars));
        }
        return result.toString();
    }
}

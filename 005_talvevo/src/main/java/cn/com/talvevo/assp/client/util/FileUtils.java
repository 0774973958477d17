package cn.com.talvevo.assp.client.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Writes results of the stream client to files (on commons-io). Missing parent folders are
 * created and an existing file is overwritten. The source is read to its end but not closed:
 * the caller owns it.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Writes the characters of the Reader (Base64 text from the server) to the file, in UTF-8. */
    public static void wirteReader2File(File target, Reader reader) throws IOException {
        try (Writer out = new OutputStreamWriter(org.apache.commons.io.FileUtils.openOutputStream(target),
                StandardCharsets.UTF_8)) {
            IOUtils.copy(reader, out);
        }
    }

    /** Copies the bytes of the stream to the file. */
    public static void writeStream2File(File target, InputStream in) throws IOException {
        org.apache.commons.io.FileUtils.copyToFile(in, target);
    }
}

/*
 * Tests UnZipB64.main and StreamBase64. The main program must write only the first entry of a zip
 * read as Base64 text, StreamBase64 must round-trip one, two and three bytes, and its decode must
 * reject a non-Base64 character, a short last group and a pad before data with
 * CharConversionException.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnZipB64Test {

    @TempDir
    Path dir;

    @Test
    void writesFirstEntryOfBase64Zip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("first.txt"));
            z.write("first entry".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("second.txt"));
            z.write("second".getBytes(StandardCharsets.UTF_8));
        }
        // The MIME encoder breaks lines every 76 characters and a newline is appended, so the
        // reader must skip line breaks.
        String b64 = java.util.Base64.getMimeEncoder().encodeToString(zip.toByteArray());
        Path in = dir.resolve("in.b64");
        Path out = dir.resolve("out.bin");
        Files.writeString(in, b64 + "\n");
        UnZipB64.main(new String[] {in.toString(), out.toString()});
        // The content of second.txt must not appear in the output.
        assertArrayEquals("first entry".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out));
    }

    @Test
    void streamBase64RoundTripsPaddedTails() throws Exception {
        for (int n = 1; n <= 3; n++) {
            byte[] data = new byte[n];
            // The bytes 0xF0, 0xF1 and 0xF2 cover the three tail cases: n = 1, 2 and 3 end with
            // "==", "=" and no padding.
            for (int i = 0; i < n; i++) data[i] = (byte) (0xf0 + i);
            java.io.StringWriter w = new java.io.StringWriter();
            StreamBase64.encode(new java.io.ByteArrayInputStream(data), w);
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            StreamBase64.decode(new StringReader(w.toString()), back);
            assertArrayEquals(data, back.toByteArray());
        }
    }

    @Test
    void rejectsNonBase64AndTruncatedInput() {
        assertThrows(CharConversionException.class,
                () -> StreamBase64.decode(new StringReader("QU*J"), new ByteArrayOutputStream()));
        // The second group QU has only two characters.
        assertThrows(CharConversionException.class,
                () -> StreamBase64.decode(new StringReader("QUJD\nQU"), new ByteArrayOutputStream()));
        // The '=' in the second place is followed by data, so it is not a trailing pad.
        assertThrows(CharConversionException.class,
                () -> StreamBase64.decode(new StringReader("Q=JD"), new ByteArrayOutputStream()));
    }
}

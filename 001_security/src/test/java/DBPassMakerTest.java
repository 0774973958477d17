/*
 * Checks the password tool's round trip and its failure cases. A helper captures what
 * DBPassMaker.main prints, so encrypted output can be fed back with -d, with and without an
 * explicit key. The second test checks that SimplePassKit throws GeneralSecurityException for a
 * wrong key or an altered first character.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

import com.tortelor.common.security.SimplePassKit;

class DBPassMakerTest {

    /**
     * Swaps System.out for a buffer only while main runs and restores it in finally, so an
     * exception from main still leaves the console in place; trim drops the printed line break.
     */
    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            DBPassMaker.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString().trim();
    }

    @Test
    void encryptThenDecryptWithDashD() {
        String enc = run("s3cret");
        assertEquals("s3cret", run("-d", enc));
        String keyed = run("s3cret", "mykey");
        assertEquals("s3cret", run("-d", keyed, "mykey"));
    }

    @Test
    void wrongKeyOrDamagedTextIsRejected() throws Exception {
        String keyed = SimplePassKit.encrypt("s3cret", "mykey");
        assertThrows(GeneralSecurityException.class, () -> SimplePassKit.decrypt(keyed, "other"));
        // Flips the first character between A and B, so the text always differs from the valid one
        // in exactly one position.
        String damaged = (keyed.charAt(0) == 'A' ? "B" : "A") + keyed.substring(1);
        assertThrows(GeneralSecurityException.class, () -> SimplePassKit.decrypt(damaged, "mykey"));
    }
}

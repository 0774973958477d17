package BRAMENIA;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** ForBOCInterface loads its native library (the stand-in stubs/target/libBRAMENIA.so) and answers EnvelopDecrypt. */
class ForBOCInterfaceTest {

	@Test
	void envelopDecryptAnswersNotAvailable() {
		int[] len = {5};
		assertEquals(-1, new ForBOCInterface().EnvelopDecrypt(new byte[] {1}, new byte[] {2}, new byte[] {3}, len, new byte[16]));
		assertEquals(0, len[0]);
	}
}

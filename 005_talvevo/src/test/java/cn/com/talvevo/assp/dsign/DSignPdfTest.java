/*
 * Creates a one-page PDF with PDFBox, signs it into a second file with detachSignPDF, and verifies
 * that file. It then adds a page, saves the document over the signed file, and expects
 * verification to fail. SignServerFixture.config() runs once before the test.
 */
package cn.com.talvevo.assp.dsign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.com.talvevo.SignServerFixture;

/** A PDF signed into another file, then verified (and refused once changed). */
class DSignPdfTest {

	@BeforeAll
	static void start() throws Exception {
		SignServerFixture.config();
	}

	@Test
	void signedPdfVerifiesUntilChanged(@TempDir Path dir) throws Exception {
		String in = dir.resolve("contract.pdf").toString();
		String out = dir.resolve("contract-signed.pdf").toString();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(in);
		}
		DSign ds = new DSign();
		// Signing only has to return a non-null value, while verification returns 0 on success.
		assertNotNull(ds.detachSignPDF("cert01", in, out));
		assertEquals(0, ds.verifyDetachSignPDF(out));

		try (PDDocument doc = PDDocument.load(new File(out))) {
			doc.addPage(new PDPage());
			doc.save(out);
		}
		assertNotEquals(0, ds.verifyDetachSignPDF(out));
	}
}

/*
 * Sends requests through the webapp's /b2e servlet and checks each answer. A signed transfer must
 * come back in the request's encoding, sign-on and file download must be answered, and the error
 * paths must give codes 1101, 1024, 1090, 1102 and 1022. One ChainWebApp serves the whole class,
 * with localPath set to the temp directory and remark masking on. A log4j appender captures the
 * datagram log for the masking check.
 */
package app.bank.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The customer -> bank chain "bank" of catalog.xml (JKS signer) behind its servlet of web.xml, the bank
 * stand-in in-process: local answers (b2e0001, b2e0043), signed requests to the bank, and the error answers.
 */
class CustomerToBankChainTest {

	@TempDir
	static Path dir;

	static ChainWebApp app;

	/**
	 * Collects every message logged to "datagram" since start; only the transfer test reads it.
	 */
	static final StringWriter datagramLog = new StringWriter();

	@BeforeAll
	static void start() throws Exception {
		Logger.getLogger("datagram").addAppender(new WriterAppender(new SimpleLayout(), datagramLog));
		app = new ChainWebApp(dir);
		// localPath gets a trailing slash so downloads land directly in dir, where the download
		// test reads them back; set must come before start, which writes the settings.
		app.set("configure.properties", "localPath", dir + "/", "filter", "remark");
		app.start();
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	/**
	 * The root and trn element names follow trncod; for example, b2e0005 with fields F gives
	 * <trn-b2e0005-rq><b2e0005-rq>F</b2e0005-rq></trn-b2e0005-rq>. The prolog only names the
	 * encoding, so the caller must encode the bytes to match it.
	 */
	static String request(String encoding, String head, String trncod, String fields) {
		return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<bocb2e version=\"100\" security=\"true\" locale=\"zh_CN\">"
				+ "<head>" + head + "<trncod>" + trncod + "</trncod></head><trans><trn-" + trncod + "-rq><" + trncod + "-rq>"
				+ fields + "</" + trncod + "-rq></trn-" + trncod + "-rq></trans></bocb2e>\n";
	}

	/**
	 * Holds termid, trnid, custid and cusopr but no trncod, which request appends.
	 */
	static final String HEAD = "<termid>E127000000001</termid><trnid>20261218001</trnid><custid>C1001</custid><cusopr>OP01</cusopr>";

	static String post(String encoding, String xml) throws Exception {
		return app.post("/b2e", encoding, xml);
	}

	@Test
	void signedRequestIsAnsweredByTheBankInTheRequestsEncoding() throws Exception {
		// The GBK request with Chinese remarks checks that the answer stays in GBK and that both
		// remarks come back unmasked.
		String rsp = post("GBK", request("GBK", HEAD, "b2e0005", "<remark>转账备注</remark><remark>第二备注</remark>"));

		assertTrue(rsp.startsWith("<?xml version=\"1.0\" encoding=\"GBK\""), rsp);
		assertTrue(rsp.contains("<trn-b2e0005-rs><status><rspcod>B001</rspcod><rspmsg>OK, signature verified</rspmsg>"), rsp);
		assertTrue(rsp.contains("<custid>C1001</custid>") && rsp.contains("<remark>转账备注</remark><remark>第二备注</remark>"), rsp);
		// filter=remark: every remark, not only the first, is masked in the datagram log
		assertTrue(datagramLog.toString().contains("<remark>******</remark><remark>******</remark>"), datagramLog.toString());
		assertFalse(datagramLog.toString().contains("第二备注"), datagramLog.toString());
	}

	@Test
	void signOnIsAnsweredLocallyWithItsToken() throws Exception {
		String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0001", "<custid>C1001</custid>"));

		assertTrue(rsp.contains("<trncod>b2e0001</trncod><token>ACD49EA1202895F0B87899EFC1613B85</token>"), rsp);
		assertTrue(rsp.contains("<rspcod>B001</rspcod>") && rsp.contains("<cusopr>OP01</cusopr>"), rsp);
	}

	@Test
	void downloadAnswersWithTheFilesBase64() throws Exception {
		// Byte i is i*7 truncated, so the content varies instead of being zeros; for example, byte
		// 37 is 259 & 0xFF = 3.
		byte[] file = new byte[3000];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		Files.write(app.bankFiles.resolve("b2e0043_01.txt"), file);
		// A 5000-byte file of zeros sits at the local path first, so the final check proves it is
		// replaced by exactly 3000 bytes, not appended to or left longer.
		Files.write(dir.resolve("b2e0043_01.txt"), new byte[5000]);

		String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0043", "<tasktpy>01</tasktpy>"));

		assertTrue(rsp.contains("<rspcod>B001</rspcod>"), rsp);
		assertEquals(Base64.getEncoder().encodeToString(file),
				rsp.substring(rsp.indexOf("<data>") + 6, rsp.indexOf("</data>")));
		assertArrayEquals(file, Files.readAllBytes(dir.resolve("b2e0043_01.txt")));
	}

	@Test
	void downloadOfAnUnnamedTaskTypeGets1101() throws Exception {
		String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0043", "<tasktpy>99</tasktpy>"));

		assertTrue(rsp.contains("<trn-b2eerror-rs><status><rspcod>1101</rspcod><rspmsg>File name not configured</rspmsg>"), rsp);
	}

	@Test
	void refusedIpGetsNothing() throws Exception {
		ChainWebApp.Answer answer = app.post("127.0.0.2", "/b2e",
				request("UTF-8", HEAD, "b2e0001", "").getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");

		// The refusal still carries status 200, just with an empty body.
		assertTrue(answer.head.startsWith("HTTP/1.1 200"), answer.head);
		assertEquals(0, answer.body.length, answer.text("UTF-8"));
	}

	@Test
	void malformedXmlGetsTheB2eErrorAnswerWithItsText() throws Exception {
		// The trncod element is never closed, so parsing fails; the error answer must still come
		// back in GBK.
		String rsp = post("GBK", "<?xml version=\"1.0\" encoding=\"GBK\"?><bocb2e><head><trncod>b2e0005</head></bocb2e>");

		assertTrue(rsp.startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?>"), rsp);
		assertTrue(rsp.contains("<trn-b2eerror-rs><status><rspcod>1024</rspcod><rspmsg>System error</rspmsg>"), rsp);
	}

	@Test
	void oversizeRequestGets1090() throws Exception {
		StringBuilder fields = new StringBuilder();
		// Each piece is 57 ASCII characters, so the loop stops after 36793 pieces at 2097201
		// characters, just past 2097152, and the byte count is the same.
		while (fields.length() <= 2 * 1024 * 1024) {
			fields.append("<remark>0123456789012345678901234567890123456789</remark>");
		}
		String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0005", fields.toString()));

		assertTrue(rsp.contains("<rspcod>1090</rspcod><rspmsg>Request too large</rspmsg>"), rsp);
	}

	@Test
	void headWithoutTermidIsSentWithTheFrontEndsTermid() throws Exception {
		// This head has no termid, yet the answer must carry one made of E and twelve digits.
		String rsp = post("UTF-8", request("UTF-8", "<custid>C1001</custid><cusopr>OP01</cusopr>", "b2e0005", ""));

		// (?s) lets .* match across the answer's line breaks.
		assertTrue(rsp.matches("(?s).*<termid>E\\d{12}</termid>.*<rspcod>B001</rspcod>.*"), rsp);
	}

	@Test
	void bankErrorGets1102() throws Exception {
		// the bank refuses a request without trncod (HTTP 500)
		String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0005", "").replace("<trncod>b2e0005</trncod>", ""));

		assertTrue(rsp.contains("<trn-b2eerror-rs><status><rspcod>1102</rspcod>"), rsp);
	}

	@Test
	void emptyBankAnswerGets1022() throws Exception {
		// A throwaway server on a free port that reads the request and answers 200 with no body.
		HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		silent.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 tells HttpServer that no response body follows.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		silent.start();
		try {
			// HttpConnector is one shared instance, so the new address applies to every request
			// until the finally block restores it.
			app.pointBankAt("http://127.0.0.1:" + silent.getAddress().getPort() + "/b2e/trans");
			String rsp = post("UTF-8", request("UTF-8", HEAD, "b2e0005", ""));

			assertTrue(rsp.contains("<rspcod>1022</rspcod><rspmsg>Empty answer</rspmsg>"), rsp);
		} finally {
			// Points back at the bank server ChainWebApp started, even when the assertion fails,
			// so later tests are unaffected.
			app.pointBankAt("http://127.0.0.1:" + app.bank.getPort() + "/b2e/trans");
			silent.stop(0);
		}
	}
}

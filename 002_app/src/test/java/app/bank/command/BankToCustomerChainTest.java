package app.bank.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bank -> customer chain "push" of catalog.xml behind its servlet of web.xml: the bank's message reaches the
 * customer stand-in over HTTP or over the socket (configureforpush.properties connecttype), its reply is the answer.
 */
class BankToCustomerChainTest {

	@TempDir
	static Path dir;

	static ChainWebApp app;

	@BeforeAll
	static void start() throws Exception {
		app = new ChainWebApp(dir).start();
	}

	@AfterAll
	static void stop() throws Exception {
		app.close();
	}

	static String push(String connecttype, String head) throws Exception {
		app.pushBy(connecttype);
		String xml = "<?xml version=\"1.0\" encoding=\"GBK\"?><bocb2e version=\"120\" locale=\"zh_CN\"><head>" + head
				+ "</head><trans><trn-b2e0200-rq><b2e0200-rq><insid>0001</insid><remark>到账通知</remark></b2e0200-rq>"
				+ "</trn-b2e0200-rq></trans></bocb2e>";
		return app.post("/push", "GBK", xml);
	}

	static final String HEAD = "<termid>E127000000001</termid><custid>C1001</custid><cusopr>OP01</cusopr><trncod>b2e0200</trncod>";

	@Test
	void messageReachesTheCustomerOverHttpAndTheReplyComesBack() throws Exception {
		String rsp = push("http", HEAD);

		assertTrue(rsp.startsWith("<?xml version=\"1.0\" encoding=\"GBK\""), rsp);
		assertTrue(rsp.contains("<trn-b2e0200-rs><status><rspcod>B001</rspcod>") && rsp.contains("<remark>到账通知</remark>"), rsp);
	}

	@Test
	void messageReachesTheCustomerOverTheSocketAndTheReplyComesBack() throws Exception {
		String rsp = push("socket", HEAD);

		assertTrue(rsp.contains("<trn-b2e0200-rs><status><rspcod>B001</rspcod>") && rsp.contains("<insid>0001</insid>"), rsp);
	}

	@Test
	void customerWithoutReplyGets1022() throws Exception {
		// the customer answers no message without trncod: the socket closes empty
		String rsp = push("socket", HEAD.replace("<trncod>b2e0200</trncod>", ""));

		assertTrue(rsp.contains("<rspcod>1022</rspcod><rspmsg>Empty answer</rspmsg>"), rsp);
	}
}

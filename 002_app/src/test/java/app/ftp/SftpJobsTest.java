package app.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.heartbeat.FilePullTask;
import stubs.ftp.SftpStandIn;

/**
 * The SFTP jobs (ftp.trans.mode 22|22) against two SFTP stand-ins, the bank's and the customer's, started
 * in-process (JSch checks their host key in the user's known_hosts); the b2e1000 notifies through the webapp's chains.
 */
class SftpJobsTest {

	@TempDir
	static Path dir;
	static FtpFixture fx;
	static SftpStandIn bank;
	static SftpStandIn customer;

	@BeforeAll
	static void start() throws Exception {
		fx = new FtpFixture(dir);
		// The "sftp" prefix with port 0 lets each server pick a free port. Homes are bank and cust
		// under the fixture root.
		bank = SftpStandIn.start(fx.user("sftp", "sftpuser", "sftppass", "bank"));
		customer = SftpStandIn.start(fx.user("sftp", "custuser", "custpass", "cust"));
		fx.set("configure.properties", "ftp.trans.mode", "22|22", "ftp.sign.trans", "PAY|filepull");
		fx.set("batchconfig/config.sftp", "port", "" + bank.getPort(), "cust.port", "" + customer.getPort());
		// Only C1 is listed here, and every file in the pull test is C1's.
		fx.set("autotask.properties", "filepull.custid", "C1");
		// This must run after both servers have started, since it needs their bound ports. It
		// writes one host-key line per port.
		fx.knownHosts(bank.getPort(), customer.getPort());
		fx.start();
		fx.mkdirs("bank/upload/PAY", "bank/download/PAY", "bank/download/filepull", "bank/backup", "cust/download",
				"cust/upload", "local/upload/PAY", "local/download/PAY", "local/download/filepull");
	}

	@AfterAll
	static void stop() throws Exception {
		fx.close();
		bank.stop();
		customer.stop();
	}

	@Test
	void notifyMovesCustomerFilesToTheBankWithSignatures() throws Exception {
		fx.write("cust/download/a.txt", "pay 200 to Han Meimei");

		String rsp = fx.notify("/b2e", "PAY", "a.txt");

		assertTrue(rsp.contains("<trn-b2e1000-rs><status><rspcod>B001</rspcod>"), rsp);
		assertEquals("pay 200 to Han Meimei", fx.read("bank/upload/PAY/C1_20240101_PAY_a.txt"));
		assertTrue(fx.verify("pay 200 to Han Meimei", fx.read("bank/upload/PAY/C1_20240101_PAY_a.txt.s")));
	}

	@Test
	void notifyMovesSignedBankFilesToTheCustomer() throws Exception {
		fx.write("bank/download/PAY/C1_20240101_PAY_b.txt", "statement");
		fx.write("bank/download/PAY/C1_20240101_PAY_b.txt.s", fx.sign("statement"));

		String rsp = fx.notify("/push", "PAY", "b.txt");

		assertTrue(rsp.contains("<trn-b2e1000-rs><status><rspcod>B001</rspcod>"), rsp);
		assertEquals("statement", fx.read("cust/upload/b.txt"));
		assertEquals("statement", fx.read("bank/backup/C1_20240101_PAY_b.txt"));
		// Beyond the FTP check, the source file must also be gone from bank/download after the
		// move.
		assertNull(fx.read("bank/download/PAY/C1_20240101_PAY_b.txt"));
	}

	@Test
	void filePullTaskPullsTheCustomersSignedBankFiles() throws Exception {
		for (String name : new String[] { "e.txt", "f.txt" }) {
			fx.write("bank/download/filepull/C1_20240101_filepull_" + name, name);
			fx.write("bank/download/filepull/C1_20240101_filepull_" + name + ".s", fx.sign(name));
		}

		new FilePullTask(new ClientConfig(ConfigLoader.forFile("autotask.properties"), "filepull")).run();

		assertEquals("e.txt", fx.read("local/download/filepull/C1_20240101_filepull_e.txt"));
		assertEquals("f.txt", fx.read("local/download/filepull/C1_20240101_filepull_f.txt"));
		assertEquals("f.txt", fx.read("bank/backup/C1_20240101_filepull_f.txt"));
	}

	@Test
	void serverWithAnUnknownHostKeyIsRefused() throws Exception {
		// The generated host keys are saved here and written back in finally, so the other tests
		// in the class can still connect whatever order they run in.
		String knownHosts = fx.read(".ssh/known_hosts");
		// An empty known_hosts holds no host key, so JSch has nothing to match the servers
		// against.
		fx.write(".ssh/known_hosts", "");
		fx.write("cust/download/c.txt", "c");
		try {
			String rsp = fx.notify("/b2e", "PAY", "c.txt");

			assertTrue(rsp.contains("<rspcod>1103</rspcod>"), rsp);
			// The file never reached the local upload staging folder.
			assertNull(fx.read("local/upload/PAY/c.txt"));
		} finally {
			fx.write(".ssh/known_hosts", knownHosts);
		}
	}
}

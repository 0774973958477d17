package app.ftp;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import a.a.a.a.b.ftp.FtpDownloader;
import app.client.ClientConfig;
import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.heartbeat.FilePullTask;
import app.heartbeat.FtpPushTask;
import app.scheduler.FtpPushListener;
import app.xml.message.XmlMessage;
import stubs.ftp.FtpStandIn;

/**
 * The FTP jobs (ftp.trans.mode 11|11) against two FTP stand-ins, the bank's and the customer's, started in-process;
 * the b2e1000 notifies through the webapp's chains.
 */
class FtpJobsTest {

	@TempDir
	static Path dir;
	/**
	 * Created in start and closed in stop. Its set calls add to, or override, the baseline
	 * properties the constructor wrote.
	 */
	static FtpFixture fx;
	/**
	 * The bank's server. Jobs upload to bank/upload, read from bank/download and back up into
	 * bank/backup, all under the fixture root.
	 */
	static FtpStandIn bank;
	/**
	 * The customer's server. Notify jobs read from cust/download and deliver to cust/upload.
	 */
	static FtpStandIn customer;

	@BeforeAll
	static void start() throws Exception {
		fx = new FtpFixture(dir);
		bank = FtpStandIn.start(fx.user("ftp", "ftpuser", "ftppass", "bank"));
		customer = FtpStandIn.start(fx.user("ftp", "custuser", "custpass", "cust"));
		String bankPort = "" + bank.getPort();
		// The ftp.put keys point the push service at the customer's port, with send, backup and
		// receive folders under the root. PAY and filepull are the transaction types that the
		// signature tests below use.
		fx.set("configure.properties", "ftp.trans.mode", "11|11", "ftp.sign.trans", "PAY|filepull",
				"ftp.get.receive.dir", fx.path("receive"), "ftp.put.switch", "true", "ftp.put.port", "" + customer.getPort(),
				"ftp.put.send.dir", fx.path("send"), "ftp.put.backup.dir", fx.path("sendbak"), "ftp.put.scan.time", "1");
		// port is the bank's and cust.port is the customer's. The notify transfers run between
		// these two servers.
		fx.set("batchconfig/config.ftp", "port", bankPort, "cust.port", "" + customer.getPort());
		// There are three push sections. ftppush uses the right password. refused uses password
		// "wrong" to get a login failure. nofolder points at a local folder that mkdirs never
		// creates. refused and nofolder share the push and pushbak folders with ftppush.
		fx.set("autotask.properties", "filepull.custid", "C1,C2", "ftppush.switch", "true", "ftppush.serverPort", bankPort,
				"ftppush.localfile", fx.path("push") + "/", "ftppush.localfilebackup", fx.path("pushbak") + "/",
				"refused.switch", "true", "refused.serverIP", "127.0.0.1", "refused.serverPort", bankPort,
				"refused.userID", "ftpuser", "refused.password", "wrong", "refused.FTPfile", "/upload/",
				"refused.localfile", fx.path("push") + "/", "refused.localfilebackup", fx.path("pushbak") + "/",
				"nofolder.switch", "true", "nofolder.serverIP", "127.0.0.1", "nofolder.serverPort", bankPort,
				"nofolder.userID", "ftpuser", "nofolder.password", "ftppass", "nofolder.FTPfile", "/upload/",
				"nofolder.localfile", fx.path("nofolder") + "/", "nofolder.localfilebackup", fx.path("pushbak") + "/");
		// The webapp starts only after every set call above has written its file.
		fx.start();
		// nofolder and local/download/NODIR are not in this list. Two tests below rely on those
		// folders being absent.
		fx.mkdirs("bank/upload/PAY", "bank/download/PAY", "bank/download/NODIR", "bank/download/filepull", "bank/backup",
				"bank/out", "cust/download", "cust/upload", "local/upload/PAY", "local/download/PAY",
				"local/download/filepull", "push", "pushbak", "send", "sendbak");
	}

	@AfterAll
	static void stop() throws Exception {
		// The webapp is closed before the servers it talks to are stopped.
		fx.close();
		bank.stop();
		customer.stop();
	}

	@Test
	void notifyMovesCustomerFilesToTheBankWithSignatures() throws Exception {
		// The customer's file sits under its bare name. The notify refers to it only as "a.txt".
		fx.write("cust/download/a.txt", "pay 100 to Li Lei");

		String rsp = fx.notify("/b2e", "PAY", "a.txt");

		assertTrue(rsp.contains("<trn-b2e1000-rs><status><rspcod>B001</rspcod><rspmsg>OK, signature verified"), rsp);
		// The target name joins custid, transdate, transtype and the file name with underscores:
		// C1 + 20240101 + PAY + a.txt gives C1_20240101_PAY_a.txt in bank/upload/PAY.
		assertEquals("pay 100 to Li Lei", fx.read("bank/upload/PAY/C1_20240101_PAY_a.txt"));
		// The .s file is checked with the fixture's public key, which shows that the front end
		// signed with the keystore the fixture wrote.
		assertTrue(fx.verify("pay 100 to Li Lei", fx.read("bank/upload/PAY/C1_20240101_PAY_a.txt.s")));
	}

	@Test
	void notifyMovesBankFilesToTheCustomerOnlyWhenTheirSignatureChecks() throws Exception {
		// Bank files already carry the full prefixed names. b's .s is signed over b's own text.
		// c's .s is signed over "forged", so c must fail the check.
		fx.write("bank/download/PAY/C1_20240101_PAY_b.txt", "statement");
		fx.write("bank/download/PAY/C1_20240101_PAY_b.txt.s", fx.sign("statement"));
		fx.write("bank/download/PAY/C1_20240101_PAY_c.txt", "statement 2");
		fx.write("bank/download/PAY/C1_20240101_PAY_c.txt.s", fx.sign("forged"));

		String rsp = fx.notify("/push", "PAY", "b.txt");
		assertTrue(rsp.contains("<trn-b2e1000-rs><status><rspcod>B001</rspcod>"), rsp);
		// After a good check the file is delivered under its bare name, and a copy stays in
		// bank/backup under its prefixed name.
		assertEquals("statement", fx.read("cust/upload/b.txt"));
		assertEquals("statement", fx.read("bank/backup/C1_20240101_PAY_b.txt"));

		// c.txt's signature does not match its text, so the answer is 1103 and nothing reaches the
		// customer.
		rsp = fx.notify("/push", "PAY", "c.txt");
		assertTrue(rsp.contains("<rspcod>1103</rspcod><rspmsg>File transfer failed</rspmsg>"), rsp);
		assertNull(fx.read("cust/upload/c.txt"));
	}

	@Test
	void notifyFailsWhenTheBankKeepsAnOlderFileOfTheSameName() throws Exception {
		// A file with the target name already exists on the bank. The upload gets 1103, and the
		// older content stays in place.
		fx.write("bank/upload/PAY/C1_20240101_PAY_z.txt", "old");
		fx.write("cust/download/z.txt", "new");

		String rsp = fx.notify("/b2e", "PAY", "z.txt");

		assertTrue(rsp.contains("<rspcod>1103</rspcod>"), rsp);
		assertEquals("old", fx.read("bank/upload/PAY/C1_20240101_PAY_z.txt"));
	}

	@Test
	void transferIntoAMissingLocalFolderFails() throws Exception {
		// The bank has a NODIR folder, but local/download/NODIR was never created, so the transfer
		// fails and the bank file is left where it was.
		fx.write("bank/download/NODIR/C1_20240101_NODIR_d.txt", "d");

		String rsp = fx.notify("/push", "NODIR", "d.txt");

		assertTrue(rsp.contains("<rspcod>1103</rspcod>"), rsp);
		assertEquals("d", fx.read("bank/download/NODIR/C1_20240101_NODIR_d.txt"));
	}

	@Test
	void filePullTaskPullsTheCustomersSignedBankFiles() throws Exception {
		for (String name : new String[] { "C1_20240101_filepull_e.txt", "C1_20240101_filepull_f.txt",
				"C2_20240101_filepull_g.txt" }) {
			// substring(21) drops the 21-character prefix: "C1_" (3) + "20240101_" (9) +
			// "filepull_" (9). So each file's text is its short name, for example "e.txt".
			fx.write("bank/download/filepull/" + name, name.substring(21));
			fx.write("bank/download/filepull/" + name + ".s", fx.sign(name.substring(21)));
		}
		// C3 is not in filepull.custid "C1,C2", so this file must stay on the bank.
		fx.write("bank/download/filepull/C3_20240101_filepull_h.txt", "other customer");
		// This name has no filepull part and no .s file.
		fx.write("bank/download/filepull/C1_20240101_readme.txt", "r");
		// The task is built straight from the autotask "filepull" section and run on this thread,
		// without a scheduler.
		FilePullTask task = new FilePullTask(new ClientConfig(ConfigLoader.forFile("autotask.properties"), "filepull"));

		task.run();

		assertEquals("e.txt", fx.read("local/download/filepull/C1_20240101_filepull_e.txt"));
		assertEquals("f.txt", fx.read("local/download/filepull/C1_20240101_filepull_f.txt"));
		assertEquals("f.txt", fx.read("bank/backup/C1_20240101_filepull_f.txt"));
		assertEquals("g.txt", fx.read("local/download/filepull/C2_20240101_filepull_g.txt"));
		assertEquals("other customer", fx.read("bank/download/filepull/C3_20240101_filepull_h.txt"));
		// forged.s holds a valid signature, but over other text. verifySignature must throw
		// ConfigException when it checks that signature against e's file.
		fx.write("local/download/filepull/forged.s", fx.sign("forged"));
		assertThrows(ConfigException.class, () -> task.verifySignature(
				fx.file("local/download/filepull/C1_20240101_filepull_e.txt"), fx.file("local/download/filepull/forged.s")));
	}

	@Test
	void ftpPushTaskPushesTheFolderWithBakCopiesAndKeepsFilesWhenLoginIsRefused() throws Exception {
		// h.txt sits in the local folder shared by the refused and ftppush sections.
		fx.write("push/h.txt", "h");
		ConfigLoader tasks = ConfigLoader.forFile("autotask.properties");

		// The login is refused, so the local file is kept and nothing lands on the bank.
		new FtpPushTask(new ClientConfig(tasks, "refused")).run();
		assertEquals("h", fx.read("push/h.txt"));
		assertNull(fx.read("bank/upload/h.txt"));

		// With the right password the file is uploaded, copied to pushbak as h.txt.bak, and
		// removed from push.
		new FtpPushTask(new ClientConfig(tasks, "ftppush")).run();
		assertEquals("h", fx.read("bank/upload/h.txt"));
		assertEquals("h", fx.read("pushbak/h.txt.bak"));
		assertNull(fx.read("push/h.txt"));
		// nofolder's local folder does not exist. The run must finish without throwing.
		assertDoesNotThrow(() -> new FtpPushTask(new ClientConfig(tasks, "nofolder")).run());
	}

	@Test
	void ftpDownloaderFetchesTheDaysFilesAndFailsWhenLoginIsRefused() throws Exception {
		// Only names carrying the request's txdate, 20240102, are expected in receive. The
		// 20240103 file is not.
		fx.write("bank/out/stmt_20240102.txt", "s");
		fx.write("bank/out/stmt_20240103.txt", "t");
		fx.mkdirs("bank/out/20240102_old");
		// This file lies in the server's root, not in /out/. The failing /nosuch/ download below
		// must not fetch it.
		fx.write("bank/stmt_20240102_home.txt", "home");
		XmlMessage b2e0182 = new XmlMessage("<bocb2e><head><trncod>b2e0182</trncod></head><trans><trn-b2e0182-rq>"
				+ "<b2e0182-rq><txdate>20240102</txdate></b2e0182-rq></trn-b2e0182-rq></trans></bocb2e>", false);

		// Files land in the folder set as ftp.get.receive.dir.
		new FtpDownloader().download("127.0.0.1", "ftpuser", "ftppass", bank.getPort(), "/out/", b2e0182);

		assertEquals("s", fx.read("receive/stmt_20240102.txt"));
		assertNull(fx.read("receive/stmt_20240103.txt"));
		// A missing remote folder makes download throw.
		assertThrows(Exception.class,
				() -> new FtpDownloader().download("127.0.0.1", "ftpuser", "ftppass", bank.getPort(), "/nosuch/", b2e0182));
		assertNull(fx.read("receive/stmt_20240102_home.txt"));
		// A wrong password also makes download throw.
		assertThrows(Exception.class,
				() -> new FtpDownloader().download("127.0.0.1", "ftpuser", "wrong", bank.getPort(), "/out/", b2e0182));
	}

	@Test
	void ftpPushServiceSendsReceivedFilesAndBacksThemUp() throws Exception {
		fx.write("receive/i.txt", "i");
		// The listener is started as the webapp would start it on deploy, with a null event. It
		// scans receive using the ftp.put settings.
		FtpPushListener listener = new FtpPushListener();
		listener.contextInitialized(null);
		try {
			// The loop polls up to 150 × 100 ms = 15 s for the .bak copy, the last file the test
			// checks for, and stops early once the copy exists.
			for (int i = 0; i < 150 && !fx.file("sendbak/i.txt.bak").exists(); i++) {
				Thread.sleep(100);
			}
		} finally {
			// This runs in finally so the scanning stops even when the wait is interrupted.
			listener.contextDestroyed(null);
		}
		assertEquals("i", fx.read("cust/upload/i.txt"));
		assertEquals("i", fx.read("sendbak/i.txt.bak"));
		assertNull(fx.read("receive/i.txt"));
	}
}

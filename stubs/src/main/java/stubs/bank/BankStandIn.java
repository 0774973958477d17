// Stand-in for the bank's HTTP servers (this machine has none): see the class comment of BankStandIn.
package stubs.bank;

import java.nio.file.Paths;
import java.util.Properties;
import stubs.HttpStandIn;

/**
 * Stand-in for the bank that 002_app talks to over HTTP. One HTTP server on 127.0.0.1 ({@link HttpStandIn});
 * each service the app calls is registered for its path in the constructor.
 *
 * Start: mvn -q -f stubs/pom.xml exec:java -Dexec.mainClass=stubs.bank.BankStandIn
 * Settings (system properties or the Properties handed to start): bank.port (8091).
 */
public class BankStandIn extends HttpStandIn {

	private BankStandIn(Properties settings) throws Exception {
		super(Integer.parseInt(settings.getProperty("bank.port", "8091")));
		serve("/b2e/trans", new TransService());
		serve("/b2e/download/", new DownloadService(Paths.get(settings.getProperty("bank.files", "bank-files"))));
		new PollingQueues().serveOn(this::serve);
		serve("/b2e/monitor", new MonitorInbox()::answer);
	}

	/** Starts the stand-in; bank.port 0 picks a free port. */
	public static BankStandIn start(Properties settings) throws Exception {
		return new BankStandIn(settings);
	}

	public static void main(String[] args) throws Exception {
		BankStandIn bank = start(System.getProperties());
		System.out.println("Bank stand-in: http://127.0.0.1:" + bank.getPort());
		Thread.currentThread().join();
	}
}

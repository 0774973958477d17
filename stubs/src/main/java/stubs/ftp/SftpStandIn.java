// Stand-in for the bank's and the customer's SFTP servers (this machine has none): Apache MINA SSHD, see below.
package stubs.ftp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.common.keyprovider.ClassLoadableResourceKeyPairProvider;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server of Apache MINA SSHD on 127.0.0.1 whose users (password login) and home folders come from a setting;
 * each user sees its home folder (created when missing) as "/". The host key is the shipped
 * stubs/ftp/sftp-hostkey.pem (ECDSA P-256); 002_app's batchconfig/known_hosts holds its public half.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.mainClass=stubs.ftp.SftpStandIn
 * Settings (system properties, or a properties file as the first argument): sftp.port (22),
 * sftp.users (sftpuser:sftppass:/tmp/b2e/bank-sftp), several users separated by ";",
 * sftp.hostkey (a host key file in place of the shipped one).
 */
public class SftpStandIn {

	private final SshServer server;

	private SftpStandIn(Properties settings) throws Exception {
		Map<String, String> passwords = new HashMap<>();
		VirtualFileSystemFactory homes = new VirtualFileSystemFactory();
		for (String entry : settings.getProperty("sftp.users", "sftpuser:sftppass:/tmp/b2e/bank-sftp").split(";")) {
			String[] user = entry.trim().split(":", 3);
			Path home = Files.createDirectories(Paths.get(user[2]));
			passwords.put(user[0], user[1]);
			homes.setUserHomeDir(user[0], home);
		}
		String hostKey = settings.getProperty("sftp.hostkey");
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(Integer.parseInt(settings.getProperty("sftp.port", "22")));
		server.setKeyPairProvider(hostKey == null
				? new ClassLoadableResourceKeyPairProvider(SftpStandIn.class.getClassLoader(), "stubs/ftp/sftp-hostkey.pem")
				: new FileKeyPairProvider(Paths.get(hostKey)));
		server.setPasswordAuthenticator((user, password, session) -> password.equals(passwords.get(user)));
		server.setFileSystemFactory(homes);
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
	}

	/** Starts the server with these settings; sftp.port 0 picks a free port. */
	public static SftpStandIn start(Properties settings) throws Exception {
		return new SftpStandIn(settings);
	}

	public int getPort() {
		return server.getPort();
	}

	public void stop() throws Exception {
		server.stop(true);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties(System.getProperties());
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		SftpStandIn s = start(settings);
		System.out.println("SFTP stand-in on 127.0.0.1:" + s.getPort() + " (users "
				+ settings.getProperty("sftp.users", "sftpuser:sftppass:/tmp/b2e/bank-sftp") + ")");
		Thread.currentThread().join(); // the server's threads are daemons: keep running until stopped
	}
}

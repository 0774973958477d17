// Stand-in for the bank's and the customer's FTP servers (this machine has none): Apache MINA FtpServer, see below.
package stubs.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server of Apache MINA FtpServer on 127.0.0.1 whose users and home folders come from a setting; each user
 * sees its home folder (created when missing) as "/", with write rights. Active and passive mode.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.mainClass=stubs.ftp.FtpStandIn
 * Settings (system properties, or a properties file as the first argument): ftp.port (21),
 * ftp.users (ftpuser:ftppass:/tmp/b2e/bank-ftp), several users separated by ";".
 */
public class FtpStandIn {

	private final FtpServer server;

	private FtpStandIn(Properties settings) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(Integer.parseInt(settings.getProperty("ftp.port", "21")));
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String entry : settings.getProperty("ftp.users", "ftpuser:ftppass:/tmp/b2e/bank-ftp").split(";")) {
			String[] user = entry.trim().split(":", 3);
			BaseUser u = new BaseUser();
			u.setName(user[0]);
			u.setPassword(user[1]);
			u.setHomeDirectory(user[2]);
			u.setAuthorities(List.of(new WritePermission()));
			new File(user[2]).mkdirs();
			users.save(u);
		}
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
	}

	/** Starts the server with these settings; ftp.port 0 picks a free port. */
	public static FtpStandIn start(Properties settings) throws Exception {
		return new FtpStandIn(settings);
	}

	public int getPort() {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties(System.getProperties());
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		FtpStandIn s = start(settings);
		System.out.println("FTP stand-in on 127.0.0.1:" + s.getPort() + " (users "
				+ settings.getProperty("ftp.users", "ftpuser:ftppass:/tmp/b2e/bank-ftp") + ")");
	}
}

package cn.com.talvevo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import cn.com.talvevo.assp.dsign.DSign;
import stubs.sign.SignServer;

/**
 * Starts the sign-server stand-in once per test JVM on a free port and writes the shipped cssconfig.properties,
 * with ServerURL pointing at it, to a temporary file that the tests load as a caller would.
 */
public final class SignServerFixture {

	private static String configPath;

	private SignServerFixture() {
	}

	/** Path of the config file; DSign is initialised with it. */
	public static synchronized String config() throws Exception {
		if (configPath == null) {
			Properties settings = new Properties();
			settings.setProperty("sign.port", "0");
			SignServer server = SignServer.start(settings);
			Properties cfg = new Properties();
			try (InputStream in = SignServerFixture.class.getResourceAsStream("/cssconfig.properties")) {
				cfg.load(in);
			}
			cfg.setProperty("ServerURL", "http://127.0.0.1:" + server.getPort() + "/csshandler");
			File f = File.createTempFile("cssconfig", ".properties");
			f.deleteOnExit();
			try (OutputStream out = new FileOutputStream(f)) {
				cfg.store(out, null);
			}
			configPath = f.getPath();
			DSign.init(configPath);
		}
		return configPath;
	}
}

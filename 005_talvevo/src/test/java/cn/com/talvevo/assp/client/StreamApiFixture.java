package cn.com.talvevo.assp.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import cn.com.talvevo.SignServerFixture;

/**
 * Config files for DSignImpl: the sign-server fixture's config with EncAlg (envelopes need it) and the default
 * transport, or the same with other values; and a server that answers /bare with 200 and no Response, anything
 * else with 500.
 */
final class StreamApiFixture {

	private static String config;
	private static HttpServer failing;

	private StreamApiFixture() {
	}

	static synchronized String config() throws Exception {
		if (config == null) {
			config = write(SignServerFixture.config(), "EncAlg", "3DES", "dss.client.class",
					DSSClientHttpUrlConnectionImpl.class.getName());
		}
		return config;
	}

	/** A config like {@link #config()} with these keys and values. */
	static String configWith(String... keysAndValues) throws Exception {
		return write(config(), keysAndValues);
	}

	/** URL of the failing server. */
	static synchronized String failingServer(String path) throws Exception {
		if (failing == null) {
			failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			failing.createContext("/", exchange -> {
				exchange.getRequestBody().readAllBytes();
				byte[] body = "<DSignContext><Other/></DSignContext>".getBytes(StandardCharsets.UTF_8);
				boolean bare = exchange.getRequestURI().getPath().equals("/bare");
				exchange.sendResponseHeaders(bare ? 200 : 500, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			failing.start();
		}
		return "http://127.0.0.1:" + failing.getAddress().getPort() + path;
	}

	private static String write(String from, String... keysAndValues) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(from)) {
			p.load(in);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		File f = File.createTempFile("streamconfig", ".properties");
		f.deleteOnExit();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f.getPath();
	}
}

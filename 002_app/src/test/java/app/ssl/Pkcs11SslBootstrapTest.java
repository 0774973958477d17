/*
 * Checks that SslBootstrap, configured for a SoftHSM2 PKCS#11 token, makes commons-httpclient
 * present the token's client certificate. It builds a self-signed server key and a local
 * HttpsServer that demands a client certificate and replies with that certificate's subject, and
 * it stores the server certificate in a JKS trust store. It writes configure.properties to a
 * temporary directory, loads Client through a fresh class loader whose class path starts there,
 * and compares the returned subject. Whether the call passes or fails, the context loader and four
 * javax.net.ssl properties are put back and the server is stopped.
 */
package app.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * SslBootstrap.initialize() with provider Pkcs11SslContextProvider on the SoftHSM2 token of softhsm/init-token.sh
 * (setting pkcs11.config; made here if missing), then an HTTPS call through commons-httpclient to a server that asks
 * for the client certificate: it must be the token's. Skipped only when SoftHSM2 is not installed.
 */
class Pkcs11SslBootstrapTest {

	private static final String SOFTHSM2 = "/usr/lib/softhsm/libsofthsm2.so";

	@TempDir
	File dir;

	@Test
	void sslContextFromTheTokenMakesAnHttpsCall() throws Exception {
		assumeTrue(new File(SOFTHSM2).exists(), "SoftHSM2 is not installed");
		// The pkcs11.config system property wins over the default path; the token is set up in the
		// parent directory of this file.
		File config = new File(System.getProperty("pkcs11.config", "target/softhsm/pkcs11.cfg"));
		if (!config.exists()) {
			// The init script is given the config's directory. Merging stderr into stdout lets one
			// readAllBytes drain all output until the script ends, so the script cannot stall on a
			// full pipe before waitFor.
			Process init = new ProcessBuilder("sh", "softhsm/init-token.sh", config.getParent()).redirectErrorStream(true).start();
			System.out.print(new String(init.getInputStream().readAllBytes()));
			assertEquals(0, init.waitFor());
		}

		// the server: a key made here, trusted by the client's trust store; it answers the client certificate's subject
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("server", keyPair.getPrivate(), "x".toCharArray(), new Certificate[] {cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(serverKeys, "x".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// AnyClient accepts every client chain, so the token's certificate needs no issuer known
		// here; the subject comparison is what checks it.
		serverContext.init(kmf.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = serverContext.getDefaultSSLParameters();
				// A handshake without a client certificate fails instead of reaching the handler.
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", exchange -> {
			// Element 0 of the peer chain is the client's own certificate. Its subject in RFC 2253
			// form, such as CN=client,O=security, becomes the UTF-8 body.
			byte[] body = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
					.getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("server", cert);
		File trustStore = new File(dir, "trust.jks");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			trust.store(out, "changeit".toCharArray());
		}
		// configure.properties of this run, first on the class path of a loader of its own
		Files.writeString(new File(dir, "configure.properties").toPath(),
				"provider=app.ssl.provider.Pkcs11SslContextProvider.getInstance\n"
				+ "keyStorePath=" + config.getAbsolutePath() + "\nkeyStorePassword=1234\nkeyPassword=1234\n"
				+ "trustStorePath=" + trustStore.getAbsolutePath() + "\ntrustStorePassword=changeit\n"
				+ "protocol=TLS\nport=443\nsigner=app.signature.EnvelopedXmlSigner\n");
		List<URL> urls = new ArrayList<URL>();
		urls.add(dir.toURI().toURL());
		// surefire.test.class.path is used when set; otherwise java.class.path is split on the
		// path separator. Each entry is appended after the temp directory.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				.split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		// These properties are read now and restored in the finally block, so whatever the call
		// leaves in them does not reach later tests in the same JVM.
		String[] saved = {"javax.net.ssl.keyStoreType", "javax.net.ssl.keyStore", "javax.net.ssl.keyStoreProvider",
				"javax.net.ssl.keyStorePassword"};
		String[] values = new String[saved.length];
		for (int i = 0; i < saved.length; i++) {
			values[i] = System.getProperty(saved[i]);
		}
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// With the platform loader as parent, the app classes and Client are loaded again from
		// urls instead of being shared with the test's loader. SslBootstrap's static state and
		// resource lookups therefore belong to this run only.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Thread.currentThread().setContextClassLoader(loader);
			// Client is looked up by name in the new loader and called by reflection; a direct
			// Client.call would run in the test's own loader and miss this configure.properties.
			Object subject = loader.loadClass(Client.class.getName()).getMethod("call", String.class)
					.invoke(null, "https://127.0.0.1:" + server.getAddress().getPort() + "/");
			assertEquals("CN=client,O=security", subject);
		} finally {
			Thread.currentThread().setContextClassLoader(context);
			for (int i = 0; i < saved.length; i++) {
				// A property that was unset is cleared, since System.setProperty rejects a null
				// value.
				if (values[i] == null) {
					System.clearProperty(saved[i]);
				} else {
					System.setProperty(saved[i], values[i]);
				}
			}
			server.stop(0);
		}
	}

	/** Runs in the loader of its own: SslBootstrap reads that loader's configure.properties. */
	public static class Client {
		/**
		 * Initializes SslBootstrap, sends one GET, requires status 200 and returns the body. The
		 * finally block releases the connection and resets SslBootstrap even when the request or
		 * the assertion throws.
		 */
		public static String call(String url) throws Exception {
			SslBootstrap.initialize();
			GetMethod get = new GetMethod(url);
			try {
				assertEquals(200, new HttpClient().executeMethod(get));
				return get.getResponseBodyAsString();
			} finally {
				get.releaseConnection();
				SslBootstrap.reset();
			}
		}
	}

	private static class AnyClient implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}

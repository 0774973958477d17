package app.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import app.bank.command.ChainWebApp;

/**
 * The webapp with its settings home ({@link ChainWebApp}) for the FTP jobs' tests: one RSA key (signer keystore of the
 * front end, its certificate as the bank's), a .ssh/known_hosts made from the shipped one for the SFTP stand-ins'
 * free ports, and the local and server folders under the same folder.
 */
final class FtpFixture extends ChainWebApp {

	private final KeyPair keys;

	FtpFixture(Path dir) throws Exception {
		super(dir);
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		keys = rsa.generateKeyPair();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Name("CN=front"), BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=front"), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("front", keys.getPrivate(), "changeit".toCharArray(), new Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(file("keys/front.pfx"))) {
			ks.store(out, "changeit".toCharArray());
		}
		Files.write(file("keys/bank.cer").toPath(), cert.getEncoded());
		set("configure.properties", "keyStorePath", path("keys/front.pfx"), "keyStorePassword", "changeit",
				"keyPassword", "changeit", "b2e0000.switch", "false");
		set("configureforpush.properties", "veriferPath", path("keys/bank.cer"));
		for (String config : new String[] { "batchconfig/config.ftp", "batchconfig/config.sftp" }) {
			set(config, "localuploaddir", path("local/upload") + "/", "localdownloaddir", path("local/download") + "/",
					"ftp_retry_time", "1");
		}
	}

	/** Writes the known_hosts of the SFTP stand-ins at these ports. */
	void knownHosts(int... sftpPorts) throws Exception {
		String hostKey = null;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("batchconfig/known_hosts")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.US_ASCII).split("\n")) {
				if (!line.startsWith("#")) {
					hostKey = line.substring(line.indexOf(' ') + 1);
				}
			}
		}
		StringBuilder knownHosts = new StringBuilder();
		for (int port : sftpPorts) {
			knownHosts.append("[127.0.0.1]:").append(port).append(' ').append(hostKey).append('\n');
		}
		write(".ssh/known_hosts", knownHosts.toString());
	}

	/** The stand-in's settings of one user: name:password:home. */
	Properties user(String prefix, String name, String password, String home) {
		Properties p = new Properties();
		p.setProperty(prefix + ".port", "0");
		p.setProperty(prefix + ".users", name + ":" + password + ":" + path(home));
		return p;
	}

	/** Base64 SHA1withRSA signature of text with the bank's key, as a .s file holds it. */
	String sign(String text) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	boolean verify(String text, String signature) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(keys.getPublic());
		s.update(text.getBytes(StandardCharsets.UTF_8));
		return s.verify(Base64.getDecoder().decode(signature));
	}

	File file(String name) {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		return f;
	}

	String path(String name) {
		return new File(root, name).getPath();
	}

	void mkdirs(String... names) {
		for (String name : names) {
			new File(root, name).mkdirs();
		}
	}

	void write(String name, String text) throws Exception {
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The text of a file, or null when there is none. */
	String read(String name) throws Exception {
		File f = new File(root, name);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	/** POSTs a b2e1000 notify to path (the customer's to /b2e, the bank's to /push); the webapp's answer. */
	String notify(String path, String transType, String... fileNames) throws Exception {
		StringBuilder files = new StringBuilder();
		for (String name : fileNames) {
			files.append("<filelist><filename>").append(name).append("</filename></filelist>");
		}
		return post(path, "UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bocb2e version=\"120\" locale=\"zh_CN\"><head>"
				+ "<termid>E127000000001</termid><trnid>1</trnid><custid>C1</custid><cusopr>OP1</cusopr>"
				+ "<trncod>b2e1000</trncod></head><trans><trn-b2e1000-rq><b2e1000-rq><transdate>20240101</transdate>"
				+ "<transtype>" + transType + "</transtype>" + files + "</b2e1000-rq></trn-b2e1000-rq></trans></bocb2e>");
	}
}

package app.bank.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.http.HttpConnector;
import app.scheduler.AutoTaskServlet;
import stubs.bank.BankStandIn;
import stubs.customer.CustomerStandIn;

/**
 * The chain servlets of web.xml (context params, servlets, mappings; AutoTaskServlet left out) in an in-process Jetty
 * on 127.0.0.1, with the bank and customer stand-ins on free ports. The shipped settings, with the stand-ins' addresses
 * and the values given to {@link #set}, are written to dir, made the user home: the program's settings loader reads
 * them there before the classpath.
 */
public class ChainWebApp implements AutoCloseable {

	/** A raw HTTP/1.0 answer. */
	static final class Answer {
		final String head;
		final byte[] body;

		Answer(String head, byte[] body) {
			this.head = head;
			this.body = body;
		}

		String text(String charset) {
			return new String(body, Charset.forName(charset));
		}
	}

	protected final File root;
	final BankStandIn bank;
	final CustomerStandIn customer;
	final Path bankFiles;
	private final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
	private final Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));

	public ChainWebApp(Path dir) throws Exception {
		root = dir.toFile();
		System.setProperty("user.home", root.getPath());
		bankFiles = Files.createDirectories(dir.resolve("bank-files"));
		Properties ports = new Properties();
		ports.setProperty("bank.port", "0");
		ports.setProperty("bank.files", bankFiles.toString());
		ports.setProperty("customer.port", "0");
		ports.setProperty("customer.socket.port", "0");
		bank = BankStandIn.start(ports);
		customer = CustomerStandIn.start(ports);
		set("configure.properties", "url", "http://127.0.0.1:" + bank.getPort() + "/b2e/trans",
				"downloadUrl", "http://127.0.0.1:" + bank.getPort() + "/b2e/download/");
		set("configureforpush.properties", "url", "http://127.0.0.1:" + customer.getPort() + "/push",
				"port", "" + customer.getSocketPort());
	}

	/** Changes settings of a shipped settings file (key, value, key, value ...); written by {@link #start}. */
	public void set(String name, String... keyValues) {
		Map<String, String> values = settings.computeIfAbsent(name, n -> new LinkedHashMap<>());
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put(keyValues[i], keyValues[i + 1]);
		}
	}

	/** Writes the settings and starts the webapp. */
	public ChainWebApp start() throws Exception {
		writeSettings();
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		Element webApp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/webapp/WEB-INF/web.xml")).getDocumentElement();
		for (Element param : elements(webApp, "context-param")) {
			context.setInitParameter(text(param, "param-name"), text(param, "param-value"));
		}
		for (Element servlet : elements(webApp, "servlet")) {
			Class<?> type = Class.forName(text(servlet, "servlet-class"));
			if (type == AutoTaskServlet.class) {
				continue;
			}
			ServletHolder holder = new ServletHolder(text(servlet, "servlet-name"), type.asSubclass(javax.servlet.Servlet.class));
			for (Element param : elements(servlet, "init-param")) {
				holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
			}
			holder.setInitOrder(Integer.parseInt(text(servlet, "load-on-startup")));
			for (Element mapping : elements(webApp, "servlet-mapping")) {
				if (holder.getName().equals(text(mapping, "servlet-name"))) {
					context.addServlet(holder, text(mapping, "url-pattern"));
				}
			}
		}
		jetty.setHandler(context);
		jetty.start();
		return this;
	}

	/** Points the bank address (configure.properties url, held by HttpConnector) at url. */
	void pointBankAt(String url) {
		HttpConnector.getInstance().setUrl(url);
	}

	/** The webapp's configureforpush.properties with connecttype (read on each message). */
	void pushBy(String connecttype) throws Exception {
		set("configureforpush.properties", "connecttype", connecttype);
		writeSettings();
	}

	/** POSTs xml in encoding to path from 127.0.0.1; the answer, which must be in the same encoding. */
	public String post(String path, String encoding, String xml) throws Exception {
		Answer answer = post("127.0.0.1", path, xml.getBytes(Charset.forName(encoding)), "text/xml; charset=" + encoding);
		if (!answer.head.toLowerCase().contains("charset=" + encoding.toLowerCase())) {
			throw new AssertionError("answer not in " + encoding + ": " + answer.head);
		}
		return answer.text(encoding);
	}

	/** POSTs body to path of the webapp from the local address from (HTTP/1.0, read to the end). */
	Answer post(String from, String path, byte[] body, String contentType) throws Exception {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()));
			OutputStream out = socket.getOutputStream();
			out.write(("POST " + path + " HTTP/1.0\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
					+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(all);
			String raw = new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
			int end = raw.indexOf("\r\n\r\n");
			byte[] rest = all.toByteArray();
			return new Answer(raw.substring(0, end), java.util.Arrays.copyOfRange(rest, end + 4, rest.length));
		}
	}

	/** Writes every changed settings file: the shipped one with the changed values. */
	private void writeSettings() throws Exception {
		for (Map.Entry<String, Map<String, String>> e : settings.entrySet()) {
			Properties shipped = new Properties();
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(e.getKey())) {
				shipped.load(in);
			}
			shipped.putAll(e.getValue());
			StringBuilder text = new StringBuilder();
			shipped.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
			File file = new File(root, e.getKey());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public void close() throws Exception {
		jetty.stop();
		bank.stop();
		customer.stop();
	}

	private static Iterable<Element> elements(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		java.util.List<Element> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) {
			out.add((Element) list.item(i));
		}
		return out;
	}

	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent().trim();
	}
}

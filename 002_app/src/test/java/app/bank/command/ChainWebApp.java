package app.bank.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.config.ConfigLoader;
import app.http.HttpConnector;
import app.push.PushClient;
import app.scheduler.AutoTaskServlet;
import stubs.bank.BankStandIn;
import stubs.customer.CustomerStandIn;

/**
 * The chain servlets of web.xml (context params, servlets, mappings; AutoTaskServlet left out) in an in-process Jetty
 * on 127.0.0.1, with the bank and customer stand-ins on free ports and the shipped settings pointed at them:
 * configure.properties in place, configureforpush.properties as a copy that the webapp's class loader serves.
 */
final class ChainWebApp implements AutoCloseable {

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

	final BankStandIn bank;
	final CustomerStandIn customer;
	final Path bankFiles;
	private final Path pushDir;
	private final Server jetty;

	ChainWebApp(Path dir) throws Exception {
		bankFiles = Files.createDirectories(dir.resolve("bank-files"));
		pushDir = Files.createDirectories(dir.resolve("settings"));
		Properties ports = new Properties();
		ports.setProperty("bank.port", "0");
		ports.setProperty("bank.files", bankFiles.toString());
		ports.setProperty("customer.port", "0");
		ports.setProperty("customer.socket.port", "0");
		bank = BankStandIn.start(ports);
		customer = CustomerStandIn.start(ports);
		pointBankAt("http://127.0.0.1:" + bank.getPort() + "/b2e/trans");
		setDefault("downloadUrl", "http://127.0.0.1:" + bank.getPort() + "/b2e/download/");
		PushClient.getInstance().setPort(customer.getSocketPort());
		pushBy("http");

		URLClassLoader webappLoader = new URLClassLoader(new URL[] { pushDir.toUri().toURL() }, getClass().getClassLoader()) {
			@Override
			public URL getResource(String name) {
				URL own = findResource(name);
				return own != null ? own : super.getResource(name);
			}
		};
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.setClassLoader(webappLoader);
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
	}

	/** Points the bank address (configure.properties url) at url. */
	void pointBankAt(String url) throws Exception {
		setDefault("url", url);
		HttpConnector.getInstance().setUrl(url);
	}

	/** The webapp's configureforpush.properties: the shipped one with connecttype and the customer stand-in's ports. */
	void pushBy(String connecttype) throws Exception {
		StringBuilder settings = new StringBuilder();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("configureforpush.properties")) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).split("\n")) {
				if (line.startsWith("connecttype=")) {
					line = "connecttype=" + connecttype;
				} else if (line.startsWith("url=")) {
					line = "url=http://127.0.0.1:" + customer.getPort() + "/push";
				} else if (line.startsWith("port=")) {
					line = "port=" + customer.getSocketPort();
				}
				settings.append(line).append('\n');
			}
		}
		Files.write(pushDir.resolve("configureforpush.properties"), settings.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/** POSTs xml in encoding to path from 127.0.0.1; the answer, which must be in the same encoding. */
	String post(String path, String encoding, String xml) throws Exception {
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

	static void setDefault(String key, String value) throws Exception {
		Field config = ConfigLoader.class.getDeclaredField("config");
		config.setAccessible(true);
		((PropertiesConfiguration) config.get(ConfigLoader.getDefault())).setProperty(key, value);
	}

	@Override
	public void close() throws Exception {
		jetty.stop();
		bank.stop();
		customer.stop();
		PropertiesConfiguration shipped = new PropertiesConfiguration("configure.properties");
		pointBankAt(shipped.getString("url"));
		setDefault("downloadUrl", shipped.getString("downloadUrl"));
		PushClient.getInstance().setPort(new PropertiesConfiguration("configureforpush.properties").getInt("port"));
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

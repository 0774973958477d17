// Stand-in for the customer system's JSON push and JSON API that 002_app's scheduled tasks call: see the class comment.
package stubs.customer;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import stubs.HttpStandIn.Service;

/**
 * The customer system's JSON side, with one journal of everything it receives:
 * <ul>
 * <li>JSON push (POST /push, and the pseudo path "socket" for PushClient's socket): a body starting with { or [ is
 * kept and answered {"code":"0000","seq":n} (n = its number in the journal); other bodies are not its own (null).</li>
 * <li>JSON API (POST /api, form fields _method, _param, _app_key, _timestamp, _sign): _app_key must be the setting
 * customer.app.key and _sign the upper-case hex MD5 of secret + every other field's name and value in name order +
 * secret (secret = setting customer.secret), else the call is refused. _method fetch hands out (and empties) the
 * outbox as a JSON array; query and update keep _param and answer like the push.</li>
 * <li>POST /customer/outbox puts a JSON request into the outbox; GET /customer/journal lists the journal.</li>
 * </ul>
 */
public class JsonCustomer {

	private final String appKey, secret;

	private final List<String> outbox = new ArrayList<>(), journal = new ArrayList<>();

	public JsonCustomer(Properties settings) {
		appKey = settings.getProperty("customer.app.key", "b2efront");
		secret = settings.getProperty("customer.secret", "b2efront-secret");
	}

	/** Registers the services: serve.accept(path, service). */
	public void serveOn(BiConsumer<String, Service> serve) {
		serve.accept("/push", this::push);
		serve.accept("socket", this::push);
		serve.accept("/api", this::api);
		serve.accept("/customer", this::admin);
	}

	private byte[] push(HttpExchange exchange, byte[] body) {
		String message = new String(body, StandardCharsets.UTF_8).trim();
		if (!message.startsWith("{") && !message.startsWith("["))
			return null;
		return reply(exchange, keep(exchange == null ? "socket push" : "push", message));
	}

	private byte[] api(HttpExchange exchange, byte[] body) throws Exception {
		Map<String, String> fields = new TreeMap<>();
		for (String field : new String(body, StandardCharsets.US_ASCII).split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String sign = fields.remove("_sign");
		StringBuilder signed = new StringBuilder(secret);
		fields.forEach((name, value) -> signed.append(name).append(value));
		String expected = HexFormat.of().withUpperCase()
				.formatHex(MessageDigest.getInstance("MD5").digest(signed.append(secret).toString().getBytes(StandardCharsets.UTF_8)));
		if (!appKey.equals(fields.get("_app_key")) || !expected.equals(sign)) {
			System.out.println("customer: API call refused, wrong _app_key or _sign: " + fields);
			throw new SecurityException("refused: wrong _app_key or _sign");
		}
		String method = String.valueOf(fields.get("_method"));
		switch (method) {
		case "fetch":
			String requests;
			synchronized (this) {
				requests = "[" + String.join(",", outbox) + "]";
				outbox.clear();
			}
			System.out.println("customer: fetch -> " + requests);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			return requests.getBytes(StandardCharsets.UTF_8);
		case "query":
		case "update":
			return reply(exchange, keep(method, fields.get("_param")));
		default:
			throw new IllegalArgumentException("unknown _method " + method);
		}
	}

	private byte[] admin(HttpExchange exchange, byte[] body) {
		String answer;
		synchronized (this) {
			if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/outbox")) {
				outbox.add(new String(body, StandardCharsets.UTF_8).trim());
				answer = "outbox: " + outbox.size() + " request(s)";
			} else if (exchange.getRequestURI().getPath().endsWith("/journal")) {
				answer = String.join("\n", journal);
			} else {
				return null;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		return answer.getBytes(StandardCharsets.UTF_8);
	}

	private synchronized int keep(String kind, String message) {
		journal.add((journal.size() + 1) + " " + kind + " " + message);
		System.out.println("customer: " + journal.get(journal.size() - 1));
		return journal.size();
	}

	private static byte[] reply(HttpExchange exchange, int seq) {
		if (exchange != null)
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		return ("{\"code\":\"0000\",\"seq\":" + seq + "}").getBytes(StandardCharsets.UTF_8);
	}
}

// Stand-in for the bank's polling services that 002_app's scheduled tasks call (this machine has no bank): see the class comment.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import stubs.HttpStandIn.Service;

/**
 * The bank's queues that the scheduled tasks of 002_app drain and acknowledge through HttpConnector: a POST to
 * /b2e/trans whose body starts with {@code <trncod>C0000...} or {@code <trncod>X0000...}; answers start with 5600000
 * (done) and carry fixed-position fields, refusals start with 5600001.
 * <ul>
 * <li>C000020001: "5600000" + count + "|batch"...; C000030001 + batch: "5600000" + "1" + branch (6) + instruction
 * (or "0" + 6 blanks when the batch is done); C000040001 + batch + branch + customer reply: acknowledgement.</li>
 * <li>C000050001 / C000060001 / C000070001: "5600000" + "1" + id (20) + result / balance / account detail (or "0");
 * C000080001 + type ("1" result, "2" balance, "5" detail) + id + customer reply: acknowledgement.</li>
 * <li>X000010001 + customer JSON: kept, answered {"code":"0000","seq":"<8 digits>"}, and a status update is queued for it;
 * X000020001: header (8) + status update, or "" when none; X000030001 + header + "0"|"1" + customer reply.</li>
 * </ul>
 * An acknowledgement without the customer's reply is refused and its item goes back to the head of its queue.
 * Items are queued with POST /b2e/queue/&lt;kind&gt; (kind command, result, balance, detail or status; body = the item;
 * command takes ?batch=..&amp;branch=..), and GET /b2e/queue[/&lt;kind&gt;] lists every item with its state and reply.
 */
public class PollingQueues {

	private static final String DONE = "5600000", REFUSED = "5600001";

	private static final List<String> KINDS = List.of("command", "result", "balance", "detail", "status");

	private static final class Item {
		final String kind, group, id, payload;
		String state = "queued", reply = "";

		Item(String kind, String group, String id, String payload) {
			this.kind = kind;
			this.group = group;
			this.id = id;
			this.payload = payload;
		}

		@Override
		public String toString() {
			return kind + " " + (group.isEmpty() ? "" : group + "/") + id + " " + state + " payload=" + payload
					+ (reply.isEmpty() ? "" : " reply=" + reply);
		}
	}

	private final List<Item> items = new ArrayList<>();

	private int seq;

	/** Registers the services: serve.accept(path, service). */
	public void serveOn(BiConsumer<String, Service> serve) {
		serve.accept("/b2e/trans", this::trans);
		serve.accept("/b2e/queue", this::queue);
	}

	private byte[] trans(HttpExchange exchange, byte[] body) {
		String request = new String(body, StandardCharsets.UTF_8);
		if (!request.startsWith("<trncod>C0000") && !request.startsWith("<trncod>X0000"))
			return null;
		String code = request.substring(8, 18), rest = request.substring(request.indexOf("</trncod>") + 9);
		String answer = answer(code, rest);
		System.out.println("bank: " + code + " " + rest + " -> " + answer);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		return answer.getBytes(StandardCharsets.UTF_8);
	}

	private synchronized String answer(String code, String rest) {
		switch (code) {
		case "C000020001":
			Set<String> batches = new LinkedHashSet<>();
			for (Item item : queued("command"))
				batches.add(item.group);
			return DONE + batches.size() + (batches.isEmpty() ? "" : "|" + String.join("|", batches));
		case "C000030001":
			for (Item item : queued("command"))
				if (item.group.equals(rest))
					return DONE + "1" + send(item).id + item.payload;
			return DONE + "0      ";
		case "C000040001":
			for (Item item : sent("command"))
				if (rest.startsWith(item.group + item.id))
					return acknowledge(item, rest.substring(item.group.length() + item.id.length()));
			return REFUSED + " no instruction sent for " + rest;
		case "C000050001":
			return next("result");
		case "C000060001":
			return next("balance");
		case "C000070001":
			return next("detail");
		case "C000080001":
			String kind = rest.startsWith("1") ? "result" : rest.startsWith("2") ? "balance" : rest.startsWith("5") ? "detail" : "";
			for (Item item : sent(kind))
				if (rest.startsWith(item.id, 1))
					return acknowledge(item, rest.substring(21));
			return REFUSED + " nothing sent for " + rest;
		case "X000010001":
			Item json = add("json", "", null, rest);
			json.state = "received";
			String trimmed = rest.trim();
			if (!trimmed.isEmpty() && !"[]".equals(trimmed) && !"null".equals(trimmed))
				add("status", "", null, "{\"seq\":\"" + json.id + "\",\"status\":\"accepted\",\"request\":" + trimmed + "}");
			return json.reply = "{\"code\":\"0000\",\"seq\":\"" + json.id + "\"}";
		case "X000020001":
			List<Item> updates = queued("status");
			return updates.isEmpty() ? "" : send(updates.get(0)).id + updates.get(0).payload;
		case "X000030001":
			for (Item item : sent("status"))
				if (rest.startsWith(item.id) && rest.length() > 8) {
					item.state = rest.charAt(8) == '0' ? "acknowledged" : "failed";
					item.reply = rest.substring(9);
					return DONE;
				}
			return REFUSED + " no status update sent for " + rest;
		default:
			return REFUSED + " unknown trncod " + code;
		}
	}

	private String next(String kind) {
		List<Item> queued = queued(kind);
		if (queued.isEmpty())
			return DONE + "0" + " ".repeat(20);
		return DONE + "1" + send(queued.get(0)).id + queued.get(0).payload;
	}

	private Item send(Item item) {
		item.state = "sent";
		return item;
	}

	private String acknowledge(Item item, String reply) {
		if (reply.isEmpty()) {
			items.remove(item); // back to the head of its queue
			items.add(0, item);
			item.state = "queued";
			return REFUSED + " empty customer reply, " + item.id + " queued again";
		}
		item.state = "acknowledged";
		item.reply = reply;
		return DONE;
	}

	private List<Item> queued(String kind) {
		return withState(kind, "queued");
	}

	private List<Item> sent(String kind) {
		return withState(kind, "sent");
	}

	private List<Item> withState(String kind, String state) {
		List<Item> found = new ArrayList<>();
		for (Item item : items)
			if (item.kind.equals(kind) && item.state.equals(state))
				found.add(item);
		return found;
	}

	private Item add(String kind, String group, String id, String payload) {
		seq++;
		int width = "command".equals(kind) ? 6 : "status".equals(kind) || "json".equals(kind) ? 8 : 20;
		Item item = new Item(kind, group, id != null ? id : String.format("%0" + width + "d", seq), payload);
		items.add(item);
		return item;
	}

	private byte[] queue(HttpExchange exchange, byte[] body) {
		String path = exchange.getRequestURI().getPath(), kind = path.substring(path.lastIndexOf('/') + 1);
		String answer;
		synchronized (this) {
			if ("POST".equals(exchange.getRequestMethod())) {
				if (!KINDS.contains(kind))
					throw new IllegalArgumentException("unknown queue " + kind + ", one of " + KINDS);
				String branch = parameter(exchange, "branch", null);
				Item item = add(kind, "command".equals(kind) ? parameter(exchange, "batch", "B00001") : "",
						branch == null ? null : String.format("%-6.6s", branch), new String(body, StandardCharsets.UTF_8));
				answer = item.toString();
				System.out.println("bank: queued " + answer);
			} else {
				StringBuilder list = new StringBuilder();
				for (Item item : items)
					if ("queue".equals(kind) || kind.isEmpty() || item.kind.equals(kind))
						list.append(item).append('\n');
				answer = list.toString();
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		return answer.getBytes(StandardCharsets.UTF_8);
	}

	private static String parameter(HttpExchange exchange, String name, String otherwise) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String parameter : query.split("&")) {
				String[] pair = parameter.split("=", 2);
				if (pair[0].equals(name) && pair.length == 2)
					return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
			}
		return otherwise;
	}
}

// Stand-in for the bank's monitor address (bank.url of 002_app; this machine has no bank): see the class comment.
package stubs.bank;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The bank's monitor address: keeps every b2e0000 message POSTed to it (the heartbeat and the monitor statistics of
 * 002_app's HeartBeatTask and SyncMonitorTask) and answers with a b2e0000 response carrying the request's head;
 * GET lists what it received, one message after the other.
 */
public class MonitorInbox {

	private final List<String> received = new ArrayList<>();

	public synchronized byte[] answer(HttpExchange exchange, byte[] body) {
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		if ("GET".equals(exchange.getRequestMethod()))
			return String.join("\n", received).getBytes(StandardCharsets.UTF_8);
		String message = new String(body, StandardCharsets.UTF_8);
		int head = message.indexOf("<head>"), headEnd = message.indexOf("</head>");
		if (!message.contains("<trncod>b2e0000</trncod>") || head < 0 || headEnd < head)
			return null;
		received.add(message);
		System.out.println("bank monitor: b2e0000 " + (message.contains("<callcount>") ? "statistics" : "heartbeat")
				+ " #" + received.size() + " from " + exchange.getRemoteAddress());
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bocb2e version=\"120\">" + message.substring(head, headEnd + 7)
				+ "<trans><trn-b2e0000-rs><status><rspcod>B001</rspcod><rspmsg>OK</rspmsg></status></trn-b2e0000-rs></trans></bocb2e>")
				.getBytes(StandardCharsets.UTF_8);
	}
}

// Part of the customer stand-in (this machine has no customer system): see the class comment of XmlPushService.
package stubs.customer;

import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;

import stubs.Bocb2e;
import stubs.HttpStandIn;

/**
 * The customer system's answer to a bocb2e message that the front end's PushCommand relays from the bank, over HTTP
 * (XmlPushClient, POST to /push) or over the socket (PushClient, path "socket"): the bocb2e answer built from the
 * message ({@link Bocb2e#answer}, status B001), UTF-8. A body that is no bocb2e XML is not this service's (null).
 */
public class XmlPushService implements HttpStandIn.Service {

	public byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
		Document message = Bocb2e.parse(body);
		if (message == null) {
			return null;
		}
		if (exchange != null) {
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		return Bocb2e.answer(message, "B001", "OK");
	}
}

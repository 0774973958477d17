// Stand-in for the customer systems (this machine has none): see the class comment of CustomerStandIn.
package stubs.customer;

import java.util.Properties;
import stubs.HttpStandIn;

/**
 * Stand-in for the customer system that 002_app pushes to. One HTTP server on 127.0.0.1 ({@link HttpStandIn});
 * each service the app calls is registered for its path in the constructor.
 *
 * Start: mvn -q -f stubs/pom.xml exec:java -Dexec.mainClass=stubs.customer.CustomerStandIn
 * Settings (system properties or the Properties handed to start): customer.port (8092), customer.socket.port (8093).
 */
public class CustomerStandIn extends HttpStandIn {

	private final FramedSocketServer socket;

	private CustomerStandIn(Properties settings) throws Exception {
		super(Integer.parseInt(settings.getProperty("customer.port", "8092")));
		serve("/push", new XmlPushService());
		serve("socket", new XmlPushService());
		new JsonCustomer(settings).serveOn(this::serve);
		socket = new FramedSocketServer(Integer.parseInt(settings.getProperty("customer.socket.port", "8093")),
				(exchange, body) -> answer("socket", null, body));
	}

	/** The port of the socket server (PushClient's framing); its messages go to the services of path "socket". */
	public int getSocketPort() {
		return socket.getPort();
	}

	@Override
	public void stop() {
		super.stop();
		try {
			socket.stop();
		} catch (java.io.IOException e) {
			// already closed
		}
	}

	/** Starts the stand-in; customer.port 0 picks a free port. */
	public static CustomerStandIn start(Properties settings) throws Exception {
		return new CustomerStandIn(settings);
	}

	public static void main(String[] args) throws Exception {
		CustomerStandIn customer = start(System.getProperties());
		System.out.println("Customer stand-in: http://127.0.0.1:" + customer.getPort());
		System.out.println("Customer stand-in socket: 127.0.0.1:" + customer.getSocketPort());
		Thread.currentThread().join();
	}
}

// Stand-in for the RA socket servers (this machine has none): see the class comment of RaStandIn.
package stubs.ra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Stand-in for the registration authority (RA) that 004_boc's IdentifyServer and TPCServer call.
 * One TCP server per RA port: the identify port answers 1001-1010, the TPC port 1601-1603, 2204, 2208, 2402 and
 * 1107. Both share one in-memory registry ({@link RaRegistry}). Framing is SocketClient's: the caller writes a
 * 4-byte header and the UTF-8 request XML, then half-closes; the answer is a 4-byte header and UTF-8 XML, then close.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.mainClass=stubs.ra.RaStandIn
 * Settings (system properties): ra.host (127.0.0.1), ra.identify.port (9101), ra.tpc.port (9102).
 */
public class RaStandIn {

	private static final Set<String> IDENTIFY_CODES = Set.of(
			"1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009", "1010");
	private static final Set<String> TPC_CODES = Set.of("1601", "1602", "1603", "2204", "2208", "2402", "1107");

	private final RaRegistry registry;
	private final ServerSocket identify;
	private final ServerSocket tpc;

	private RaStandIn(String host, int identifyPort, int tpcPort) throws Exception {
		registry = new RaRegistry();
		InetAddress address = InetAddress.getByName(host);
		identify = new ServerSocket(identifyPort, 50, address);
		tpc = new ServerSocket(tpcPort, 50, address);
		listen(identify, IDENTIFY_CODES);
		listen(tpc, TPC_CODES);
	}

	/** Starts both servers; port 0 picks a free port. */
	public static RaStandIn start(String host, int identifyPort, int tpcPort) throws Exception {
		return new RaStandIn(host, identifyPort, tpcPort);
	}

	public int getIdentifyPort() {
		return identify.getLocalPort();
	}

	public int getTpcPort() {
		return tpc.getLocalPort();
	}

	public void stop() throws IOException {
		identify.close();
		tpc.close();
	}

	private void listen(ServerSocket server, Set<String> codes) {
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> serve(socket, codes));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "ra-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(Socket socket, Set<String> codes) {
		try (socket) {
			InputStream in = socket.getInputStream();
			in.readNBytes(4);
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			in.transferTo(request);
			String answer = registry.handle(request.toString(StandardCharsets.UTF_8), codes);
			OutputStream out = socket.getOutputStream();
			out.write(new byte[4]);
			out.write(answer.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("ra.host", "127.0.0.1");
		RaStandIn ra = start(host,
				Integer.parseInt(System.getProperty("ra.identify.port", "9101")),
				Integer.parseInt(System.getProperty("ra.tpc.port", "9102")));
		System.out.println("RA stand-in: identify " + host + ":" + ra.getIdentifyPort()
				+ ", tpc " + host + ":" + ra.getTpcPort());
		Thread.currentThread().join();
	}
}

// Part of the customer stand-in (this machine has no customer system): see the class comment of FramedSocketServer.
package stubs.customer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.HttpStandIn;

/**
 * The customer system's socket server for the front end's PushClient, on 127.0.0.1: a message is 7 ASCII bytes
 * ('0' and the body's length in bytes, left-aligned and padded with spaces to 6) and the body; the body goes to the
 * handler (exchange null), its answer is written back and the connection closed (no answer: closed at once).
 */
public class FramedSocketServer {

	private final ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "customer-socket");
		t.setDaemon(true);
		return t;
	});

	public FramedSocketServer(int port, HttpStandIn.Service handler) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					pool.execute(() -> serve(socket, handler));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	private void serve(Socket socket, HttpStandIn.Service handler) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[7];
			in.readFully(head);
			if (head[0] != '0') {
				throw new IOException("bad frame flag " + (char) head[0]);
			}
			byte[] body = new byte[Integer.parseInt(new String(head, 1, 6, StandardCharsets.US_ASCII).trim())];
			in.readFully(body);
			byte[] answer = handler.answer(null, body);
			if (answer != null) {
				socket.getOutputStream().write(answer);
			}
		} catch (Exception e) {
			System.err.println("customer socket: " + e);
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		pool.shutdownNow();
	}
}

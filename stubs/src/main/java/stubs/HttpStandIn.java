// Shared by the HTTP stand-ins of this folder (bank, customer): see the class comment of HttpStandIn.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 whose services are {@link Service}s registered by path; a request goes to the first
 * service of its path that answers it (404 when none does, 500 with the message when a service throws).
 */
public abstract class HttpStandIn {

	/** One service of the stand-in: the answer to a request, or null when the request is not its own. */
	public interface Service {
		byte[] answer(HttpExchange exchange, byte[] body) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, List<Service>> services = new ConcurrentHashMap<>();

	protected HttpStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Adds service to the services of path (and everything below it). */
	protected void serve(String path, Service service) {
		services.computeIfAbsent(path, p -> {
			if (p.startsWith("/")) // a pseudo path such as "socket" is served by its own server, not over HTTP
				server.createContext(p, this::handle);
			return new CopyOnWriteArrayList<>();
		}).add(service);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 404;
		byte[] answer = new byte[0];
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			for (Service service : services.get(exchange.getHttpContext().getPath())) {
				byte[] own = service.answer(exchange, body);
				if (own != null) {
					code = 200;
					answer = own;
					break;
				}
			}
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try (exchange; OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}

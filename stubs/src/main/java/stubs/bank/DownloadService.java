// Part of the bank stand-in (this machine has no bank): see the class comment of DownloadService.
package stubs.bank;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpExchange;

import stubs.HttpStandIn;

/**
 * The bank's file download for the front end's FileDownloadCommand (b2e0043): a request to /b2e/download/NAME is
 * answered with the bytes of file NAME of the folder bank.files, with its Content-Length. Unknown names are not
 * this service's (null, so 404). bank.files is a setting of the bank stand-in (default: bank-files).
 */
public class DownloadService implements HttpStandIn.Service {

	private final Path folder;

	public DownloadService(Path folder) {
		this.folder = folder;
	}

	public byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
		String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		Path file = folder.resolve(name).normalize();
		if (name.isEmpty() || !file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) {
			return null;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		return Files.readAllBytes(file);
	}
}

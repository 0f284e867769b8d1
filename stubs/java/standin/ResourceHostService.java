package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the server-resource host: GET /resources/&lt;name&gt;.bin answers the file of that
 * name in resources/ in the data folder (a repository file made with the PVM's -cryptor tool), as
 * it is; any other name, or a file that is not there, gets 404.
 */
public class ResourceHostService implements Service {

	private final File folder;

	public ResourceHostService(File dataFolder) {
		this.folder = new File(dataFolder, "resources");
	}

	@Override
	public String path() {
		return "/resources";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String name = exchange.getRequestURI().getPath().substring(path().length());
			name = name.startsWith("/") ? name.substring(1) : name;
			File file = new File(folder, name);
			if (!name.endsWith(".bin") || name.contains("/") || name.contains("\\") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}

package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the PVG server that receives the messages (.syrira) that the PVG sender delivers
 * and that the PVM's not-sent tab sends again. Every POST body (chunked or not) is stored as it
 * came, as a file {@code delivery-<time>-<n>.syrira} in {@code <data>/receiver/}, and answered
 * with 200. While the file {@code <data>/receiver/refuse} exists, every POST is answered with 503
 * and nothing is stored, so the not-sent path of the PVM runs.
 */
public class ReceiverService implements Service {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

	private final File folder;
	private final AtomicInteger count = new AtomicInteger();

	public ReceiverService(File dataFolder) {
		this.folder = new File(dataFolder, "receiver");
	}

	@Override
	public String path() {
		return "/receiver";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Files.createDirectories(folder.toPath());
			if (new File(folder, "refuse").exists()) {
				exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
				exchange.sendResponseHeaders(503, -1);
				return;
			}
			File target = new File(folder, "delivery-" + LocalDateTime.now().format(STAMP) + "-"
					+ count.incrementAndGet() + ".syrira");
			try {
				Files.copy(exchange.getRequestBody(), target.toPath());
			} catch (IOException e) {
				Files.deleteIfExists(target.toPath());
				throw e;
			}
			exchange.sendResponseHeaders(200, -1);
		}
	}
}

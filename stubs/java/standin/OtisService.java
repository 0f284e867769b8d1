package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the OTIS service: serves the trusted-certificate list and, on its web page, the
 * confirmation code of that list.
 * <ul>
 * <li>GET /otis/list.xml: the list, the file otis/trusted-certificates.xml in the data folder
 * (made from the list that the PVM ships when absent). Replace or edit that file to publish a new
 * list; the PVM then keeps it as pending changes.</li>
 * <li>GET /otis/: a page with the confirmation code of the list it serves: the decimal digits of
 * the SHA-256 of the file's bytes (an unsigned number), least significant digit first; the first
 * {@value #CODE_DIGITS} digits (32 bits) are shown.</li>
 * </ul>
 */
public class OtisService implements Service {

	static final int CODE_DIGITS = 10;

	private final File list;

	public OtisService(File dataFolder) {
		this.list = new File(new File(dataFolder, "otis"), "trusted-certificates.xml");
	}

	@Override
	public String path() {
		return "/otis";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/otis/list.xml")) {
				send(exchange, 200, "application/xml", list());
			} else if (path.equals("/otis") || path.equals("/otis/")) {
				String page = "<html><head><title>OTIS (stand-in)</title></head><body>"
						+ "<h1>Lijst met vertrouwde certificaten</h1>"
						+ "<p>Bevestigingscode van de lijst: <b id=\"code\">" + code(list()) + "</b></p>"
						+ "<p><a href=\"list.xml\">list.xml</a></p></body></html>";
				send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private synchronized byte[] list() throws IOException {
		if (!list.isFile()) {
			Files.createDirectories(list.getParentFile().toPath());
			try (InputStream shipped = OtisService.class.getClassLoader()
					.getResourceAsStream("otis/trusted-certificates.xml")) {
				if (shipped == null) {
					throw new IOException("otis/trusted-certificates.xml not on the classpath");
				}
				Files.write(list.toPath(), shipped.readAllBytes());
			}
		}
		return Files.readAllBytes(list.toPath());
	}

	static String code(byte[] content) {
		try {
			String number = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)).toString();
			StringBuilder digits = new StringBuilder(number).reverse();
			while (digits.length() < CODE_DIGITS) {
				digits.append('0');
			}
			return digits.substring(0, CODE_DIGITS);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

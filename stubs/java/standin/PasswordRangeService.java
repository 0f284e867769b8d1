package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Pwned Passwords range API: GET /range/&lt;first 5 hex of a SHA-1&gt; answers
 * lines "SUFFIX:COUNT" for the words of its word list whose SHA-1 starts with that prefix (COUNT:
 * how often the word is listed). With the header "Add-Padding: true" random suffixes with count 0
 * are added up to {@value #PADDED_LINES} lines.
 * <p>
 * Word list: range/words.txt in the data folder, one password per line (UTF-8; made with a few
 * common passwords when absent). Read on every request.
 */
public class PasswordRangeService implements Service {

	static final int PADDED_LINES = 100;

	private final File words;
	private final SecureRandom random = new SecureRandom();

	public PasswordRangeService(File dataFolder) {
		this.words = new File(new File(dataFolder, "range"), "words.txt");
	}

	@Override
	public String path() {
		return "/range/";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String prefix = exchange.getRequestURI().getPath().substring(path().length()).toUpperCase();
			if (!prefix.matches("[0-9A-F]{5}")) {
				byte[] body = "The hash prefix was not in a valid format".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, body.length);
				exchange.getResponseBody().write(body);
				return;
			}
			Map<String, Integer> counts = new TreeMap<>();
			for (String word : words()) {
				String sha1 = sha1(word);
				if (!word.isEmpty() && sha1.startsWith(prefix)) {
					counts.merge(sha1.substring(5), 1, Integer::sum);
				}
			}
			StringBuilder answer = new StringBuilder();
			counts.forEach((suffix, count) -> answer.append(suffix).append(':').append(count).append("\r\n"));
			if ("true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Add-Padding"))) {
				for (int i = counts.size(); i < PADDED_LINES; i++) {
					byte[] suffix = new byte[18];
					random.nextBytes(suffix);
					answer.append(HexFormat.of().withUpperCase().formatHex(suffix), 0, 35).append(":0\r\n");
				}
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private synchronized List<String> words() throws IOException {
		if (!words.isFile()) {
			Files.createDirectories(words.getParentFile().toPath());
			Files.writeString(words.toPath(), "password\n123456\nwelkom01\nWachtwoord1\nqwerty\n", StandardCharsets.UTF_8);
		}
		return Files.readAllLines(words.toPath(), StandardCharsets.UTF_8);
	}

	private static String sha1(String word) {
		try {
			return HexFormat.of().withUpperCase()
					.formatHex(MessageDigest.getInstance("SHA-1").digest(word.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

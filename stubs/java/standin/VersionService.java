package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the version service: GET /version?version=X answers (java.util.Properties) the
 * newest version, whether it is mandatory, the state of version X (ACTIVE, SUSPENDED or STOPPED)
 * with its message and URL, and the alert for version X.
 * <p>
 * Settings: version/version.properties in the data folder (made with defaults when absent):
 * newest.version, newest.mandatory, and per version &lt;X&gt;.state, &lt;X&gt;.state.message,
 * &lt;X&gt;.state.url, &lt;X&gt;.alert, &lt;X&gt;.alert.url, &lt;X&gt;.alert.priority. Read on every
 * request.
 */
public class VersionService implements Service {

	private final File settings;

	public VersionService(File dataFolder) {
		this.settings = new File(new File(dataFolder, "version"), "version.properties");
	}

	@Override
	public String path() {
		return "/version";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String version = "";
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("version=")) {
						version = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
					}
				}
			}
			Properties settings = settings();
			Properties answer = new Properties();
			answer.setProperty("newestVersion", settings.getProperty("newest.version", ""));
			answer.setProperty("mandatory", settings.getProperty("newest.mandatory", "false"));
			answer.setProperty("state", settings.getProperty(version + ".state", "ACTIVE"));
			copy(settings, version + ".state.message", answer, "state.message");
			copy(settings, version + ".state.url", answer, "state.url");
			copy(settings, version + ".alert", answer, "alert.message");
			copy(settings, version + ".alert.url", answer, "alert.url");
			copy(settings, version + ".alert.priority", answer, "alert.priority");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			answer.store(body, "version service stand-in");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.size());
			try (OutputStream out = exchange.getResponseBody()) {
				body.writeTo(out);
			}
		}
	}

	private static void copy(Properties from, String fromKey, Properties to, String toKey) {
		String value = from.getProperty(fromKey);
		if (value != null) {
			to.setProperty(toKey, value);
		}
	}

	private synchronized Properties settings() throws IOException {
		if (!settings.isFile()) {
			Files.createDirectories(settings.getParentFile().toPath());
			Files.writeString(settings.toPath(), """
					# Version service stand-in: the newest version and whether versions before it must update.
					newest.version=1.0.0
					newest.mandatory=false
					# Per version X: X.state=SUSPENDED|STOPPED, X.state.message, X.state.url,
					# X.alert, X.alert.url, X.alert.priority=true|false
					""", StandardCharsets.ISO_8859_1);
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(settings)) {
			properties.load(in);
		}
		return properties;
	}
}

package nl.dorvolio.syrira.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.SSLException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Asks the version service about the running version: the newest version, whether it is mandatory,
 * whether the running version is suspended or stopped (with a message and a URL), and an alert for
 * the running version. The answer is kept for a minute in the cache folder (the app-data folder),
 * so the checks that follow each other during one start ask the service once.
 * <p>
 * The service is asked with HTTP GET &lt;url&gt;?version=&lt;running version&gt; and answers in
 * java.util.Properties form: newestVersion, mandatory (true/false), state (ACTIVE, SUSPENDED or
 * STOPPED), state.message, state.url, alert.message, alert.url and alert.priority (true/false).
 * <p>
 * Also a report object: the getters describe the last check.
 */
public class OnlineVersionCheck implements ApplicationListener<ContextRefreshedEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(OnlineVersionCheck.class);
	private static final String CACHE_FILE = ".version_check.properties";
	private static final long CACHE_MILLIS = 60 * 1000L;
	private static final int TIMEOUT_MILLIS = 5000;

	private HttpProxyClient httpProxyClient;
	private String serviceVersionCheckUrl;
	private String currentAppVersion;
	private String cacheDir;

	private boolean versionCheckSkipped;
	private boolean connectionError;
	private boolean tlsError;
	private Throwable error;
	private Properties answer;

	/**
	 * Runs the check (the event is not used; callers pass null).
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		versionCheckSkipped = false;
		connectionError = false;
		tlsError = false;
		error = null;
		answer = null;
		if (StringUtils.isBlank(serviceVersionCheckUrl)) {
			LOGGER.info("No version service configured");
			versionCheckSkipped = true;
			return;
		}
		answer = readCache();
		if (answer != null) {
			return;
		}
		try {
			answer = ask();
			writeCache(answer);
		} catch (SSLException e) {
			tlsError = true;
			connectionError = true;
			error = e;
		} catch (IOException e) {
			connectionError = true;
			error = e;
		}
	}

	private Properties ask() throws IOException {
		String url = serviceVersionCheckUrl + (serviceVersionCheckUrl.contains("?") ? "&" : "?") + "version="
				+ URLEncoder.encode(StringUtils.defaultString(currentAppVersion), StandardCharsets.UTF_8);
		HttpGet get = new HttpGet(url);
		Timeout timeout = Timeout.ofMilliseconds(TIMEOUT_MILLIS);
		get.setConfig(RequestConfig.custom().setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build());
		HttpProxyClient clients = httpProxyClient != null ? httpProxyClient : new HttpProxyClient();
		try (CloseableHttpClient client = clients.createHttpClient()) {
			byte[] body = client.execute(get, response -> {
				if (response.getCode() != 200 || response.getEntity() == null) {
					throw new IOException("Version service answered HTTP status " + response.getCode());
				}
				return EntityUtils.toByteArray(response.getEntity());
			});
			Properties properties = new Properties();
			properties.load(new ByteArrayInputStream(body));
			return properties;
		}
	}

	private File cacheFile() {
		return cacheDir == null ? null : new File(cacheDir, CACHE_FILE);
	}

	private Properties readCache() {
		File file = cacheFile();
		if (file == null || !file.isFile()) {
			return null;
		}
		Properties cached = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			cached.load(in);
			long age = System.currentTimeMillis() - Long.parseLong(cached.getProperty("cache.time", "0"));
			if (age >= 0 && age < CACHE_MILLIS && serviceVersionCheckUrl.equals(cached.getProperty("cache.url"))
					&& StringUtils.defaultString(currentAppVersion).equals(cached.getProperty("cache.version"))) {
				LOGGER.debug("Using the version service's answer of {} ms ago", age);
				return cached;
			}
		} catch (IOException | NumberFormatException e) {
			LOGGER.debug("Ignoring version check cache {}: {}", file, e.getMessage());
		}
		return null;
	}

	private void writeCache(Properties properties) {
		File file = cacheFile();
		if (file == null) {
			return;
		}
		Properties cached = new Properties();
		cached.putAll(properties);
		cached.setProperty("cache.url", serviceVersionCheckUrl);
		cached.setProperty("cache.version", StringUtils.defaultString(currentAppVersion));
		cached.setProperty("cache.time", Long.toString(System.currentTimeMillis()));
		try (OutputStream out = new FileOutputStream(file)) {
			cached.store(out, "Last answer of the version service");
		} catch (IOException e) {
			LOGGER.debug("Cannot write version check cache {}: {}", file, e.getMessage());
		}
	}

	private String get(String key) {
		return answer == null ? null : StringUtils.trimToNull(answer.getProperty(key));
	}

	public boolean isVersionCheckSkipped() {
		return versionCheckSkipped;
	}

	public boolean isConnectionError() {
		return connectionError;
	}

	public boolean isTlsError() {
		return tlsError;
	}

	public Throwable getError() {
		return error;
	}

	public String getErrorMessage() {
		return error == null ? null : "Version service " + serviceVersionCheckUrl + " not reachable: " + error.getMessage();
	}

	public String getNewestAvailableAppVersion() {
		return get("newestVersion");
	}

	/**
	 * True when the service names a version newer than the running one.
	 */
	public boolean isNewVersionAvailable() {
		String newest = getNewestAvailableAppVersion();
		return newest != null && compareVersions(newest, StringUtils.defaultString(currentAppVersion)) > 0;
	}

	public boolean isNewVersionMandatory() {
		return isNewVersionAvailable() && Boolean.parseBoolean(get("mandatory"));
	}

	public boolean isSuspended() {
		return "SUSPENDED".equalsIgnoreCase(get("state"));
	}

	public boolean isStopped() {
		return "STOPPED".equalsIgnoreCase(get("state"));
	}

	/**
	 * [message, url] that the service gives for a suspended or stopped version; either may be null.
	 */
	public String[] getMessageAndURLForStoppedOrSuspended() {
		return new String[] { get("state.message"), get("state.url") };
	}

	/**
	 * [message, url] of the alert for the running version; [null, null] without one. With priority
	 * only an alert that the service marks as priority counts.
	 */
	public String[] getMessageAndURLForCurrentVersion(boolean priority) {
		if (get("alert.message") == null || (priority && !Boolean.parseBoolean(get("alert.priority")))) {
			return new String[] { null, null };
		}
		return new String[] { get("alert.message"), get("alert.url") };
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers.
	 */
	static int compareVersions(String a, String b) {
		String[] left = a.trim().split("[.-]");
		String[] right = b.trim().split("[.-]");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			String l = i < left.length ? left[i] : "0";
			String r = i < right.length ? right[i] : "0";
			int c = StringUtils.isNumeric(l) && StringUtils.isNumeric(r)
					? new BigInteger(l).compareTo(new BigInteger(r))
					: l.compareTo(r);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setServiceVersionCheckUrl(String serviceVersionCheckUrl) {
		this.serviceVersionCheckUrl = serviceVersionCheckUrl;
	}

	public void setCurrentAppVersion(String currentAppVersion) {
		this.currentAppVersion = currentAppVersion;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
}

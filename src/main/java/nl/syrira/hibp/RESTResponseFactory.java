package nl.syrira.hibp;

import java.io.InputStream;

/**
 * Asks the Pwned Passwords range API for the hashes that share the first five characters of a
 * password's SHA-1. The range URL is a setting ({@link #setRangeUrl(String)}, wired from the
 * property hibp.range.url); the hash prefix is appended to it.
 */
public abstract class RESTResponseFactory {

	private static final int PREFIX_SIZE = 5;

	private static volatile String rangeUrl;

	protected String userAgent;

	private long connectionTimeoutMillis = 5000;

	/**
	 * The answer for the hash's range: lines "SUFFIX:COUNT"; null when the API could not be asked.
	 *
	 * @throws IllegalStateException when no range URL is set
	 */
	public InputStream create(String passwordSHA1) {
		if (rangeUrl == null || rangeUrl.isBlank()) {
			throw new IllegalStateException("No range URL set for the password check (hibp.range.url)");
		}
		return create(rangeUrl, passwordSHA1, PREFIX_SIZE);
	}

	public abstract InputStream create(String url, String passwordSHA1, int prefixSize);

	public long getConnectionTimoutMillis() {
		return connectionTimeoutMillis;
	}

	public void setConnectionTimeoutMillis(long connectionTimeoutMillis) {
		this.connectionTimeoutMillis = connectionTimeoutMillis;
	}

	/**
	 * The range URL for every factory, for example http://127.0.0.1:8480/range/.
	 */
	public static void setRangeUrl(String url) {
		rangeUrl = url;
	}
}

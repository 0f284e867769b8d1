package nl.syrira.hibp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Whether a password occurs in the breach data, read from a range answer of the Pwned Passwords
 * API: lines "SUFFIX:COUNT" for the hashes that share the password's five-character prefix.
 * Padding lines (count 0) and comment lines ("##") are ignored.
 */
public class PasswordStatus {

	private final String rangeResponse;
	private int breaches;

	/**
	 * A password for which no range answer is available; it counts as not breached.
	 */
	public PasswordStatus(String sha1) {
		this.rangeResponse = "";
	}

	/**
	 * @throws UncheckedIOException when there is no answer (null) or it cannot be read
	 * @throws NumberFormatException when a count is not a number
	 */
	public PasswordStatus(String sha1, InputStream rangeResponse) {
		if (rangeResponse == null) {
			throw new UncheckedIOException(new IOException("No answer from the password range API"));
		}
		try {
			this.rangeResponse = new String(rangeResponse.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String suffix = sha1.substring(5);
		for (String line : this.rangeResponse.split("\\R")) {
			int colon = line.indexOf(':');
			if (!line.startsWith("##") && colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(suffix)) {
				breaches += Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Upper-case hex SHA-1 of the text (UTF-8).
	 */
	public static String stringToSHA1(String text) {
		return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8)).toUpperCase();
	}

	public boolean isPowned() {
		return breaches > 0;
	}

	public int getBreaches() {
		return breaches;
	}

	/**
	 * The range answer as it was read ("" without one), for keeping it in a cache.
	 */
	public String getRangeResponse() {
		return rangeResponse;
	}
}

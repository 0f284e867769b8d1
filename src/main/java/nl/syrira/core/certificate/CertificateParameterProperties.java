package nl.syrira.core.certificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The request for a new certificate as a properties file (UTF-8) that the user fills in: the
 * subject fields (name, department, address, postalcode, city, email, country), activationcode,
 * password, selfsigned and the route-specific fields. The outcome is written into the same file:
 * a failure as {@value #FAILURE_KEY} with the reason (the input stays for the next try), a success
 * as {@value #SUCCESS_KEY} with the date (the password is removed; the file is then no request any
 * more until it is emptied or that line is removed). Keys starting with {@value #INTERNAL_PREFIX}
 * are never user input.
 */
public abstract class CertificateParameterProperties {

	public static final String INTERNAL_PREFIX = "pvm.internal.";
	public static final String SUCCESS_KEY = INTERNAL_PREFIX + "success";
	public static final String FAILURE_KEY = INTERNAL_PREFIX + "failure";
	public static final String PASSWORD_KEY = "password";

	/** The order of the keys in a written file; other keys follow by name, internal keys last. */
	private static final List<String> KEY_ORDER = List.of("name", "department", "address", "postalcode", "city",
			"email", "country", "activationcode", PASSWORD_KEY, "selfsigned");

	private Properties userInput;

	/**
	 * Adds the route-specific values of the user input to the parameters.
	 */
	protected abstract void addRouteSpecificFields(CertificateParameters parameters, Properties properties);

	/**
	 * @return the properties file
	 */
	protected abstract File canonicalInputFile();

	/**
	 * Reads the file.
	 *
	 * @return its non-blank user entries, trimmed; empty for an empty file
	 * @throws FileNotFoundException when there is no file, or when it records the certificate made
	 *         from it (there is no request)
	 */
	public Properties readUserInput() throws FileNotFoundException {
		File file = canonicalInputFile();
		Properties stored = load(file);
		if (stored.containsKey(SUCCESS_KEY)) {
			throw new FileNotFoundException(file + " holds no new request: a certificate was made from it at "
					+ stored.getProperty(SUCCESS_KEY));
		}
		Properties input = new Properties();
		for (String key : stored.stringPropertyNames()) {
			String value = stored.getProperty(key).trim();
			if (!key.startsWith(INTERNAL_PREFIX) && !value.isEmpty()) {
				input.setProperty(key, value);
			}
		}
		userInput = input;
		Properties copy = new Properties();
		copy.putAll(input);
		return copy;
	}

	/**
	 * @return the user's value for the key, or null
	 */
	public String getProperty(String key) {
		return userInput().getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return userInput().getProperty(key, defaultValue);
	}

	public String getPassword() {
		return getProperty(PASSWORD_KEY);
	}

	/**
	 * @return the parameters of the user input; the country is NL unless given
	 */
	public CertificateParameters createParametersObject() {
		CertificateParameters parameters = new CertificateParameters();
		parameters.setName(getProperty("name"));
		parameters.setDepartment(getProperty("department"));
		parameters.setAddress(getProperty("address"));
		parameters.setZipcode(getProperty("postalcode"));
		parameters.setCity(getProperty("city"));
		parameters.setEmail(getProperty("email"));
		parameters.setActivationCode(getProperty("activationcode"));
		parameters.setCountry(getProperty("country", "NL"));
		addRouteSpecificFields(parameters, userInput());
		return parameters;
	}

	/**
	 * Records in the file that the certificate was made, without the password.
	 */
	public void storeSuccess() throws IOException {
		Properties stored = load(canonicalInputFile());
		stored.remove(PASSWORD_KEY);
		stored.remove(FAILURE_KEY);
		stored.setProperty(SUCCESS_KEY, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		write(canonicalInputFile(), stored);
	}

	/**
	 * Records in the file why the certificate was not made; the input stays as it is.
	 */
	public void storeFailure(String cause) throws IOException {
		File file = canonicalInputFile();
		Properties stored = file.isFile() ? load(file) : new Properties();
		stored.setProperty(FAILURE_KEY, StringUtils.defaultString(cause));
		write(file, stored);
	}

	/**
	 * @return the key of a route-specific field in the file: its name in lower case, with
	 *         characters other than letters, digits, '.', '_' and '-' as '_'
	 */
	public static String toPropertyKey(String fieldName) {
		return fieldName == null ? null : fieldName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
	}

	/**
	 * Writes a sample request (replacing the file).
	 *
	 * @throws UncheckedIOException when it cannot be written
	 */
	public static void storeSample(File file, Properties sample) {
		try {
			write(file, sample);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	private Properties userInput() {
		if (userInput == null) {
			try {
				readUserInput();
			} catch (FileNotFoundException | UncheckedIOException e) {
				userInput = new Properties();
			}
		}
		return userInput;
	}

	private static Properties load(File file) throws FileNotFoundException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (FileNotFoundException | NoSuchFileException e) {
			throw new FileNotFoundException(file + " not found");
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file + ": " + e.getMessage(), e);
		}
		return properties;
	}

	private static void write(File file, Properties properties) throws IOException {
		Comparator<Object> order = Comparator.comparing((Object key) -> rank(key.toString())).thenComparing(Object::toString);
		Map<Object, Object> sorted = new TreeMap<>(order);
		sorted.putAll(properties);
		Properties ordered = new OrderedProperties(new LinkedHashSet<>(sorted.entrySet()));
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			ordered.store(writer, null);
		}
	}

	private static int rank(String key) {
		int index = KEY_ORDER.indexOf(key);
		if (index >= 0) {
			return index;
		}
		return key.startsWith(INTERNAL_PREFIX) ? KEY_ORDER.size() + 1 : KEY_ORDER.size();
	}

	/**
	 * Properties that Properties.store writes in the given order.
	 */
	private static final class OrderedProperties extends Properties {

		private static final long serialVersionUID = 1L;
		private final transient Set<Map.Entry<Object, Object>> entries;

		OrderedProperties(Set<Map.Entry<Object, Object>> entries) {
			this.entries = entries;
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			return entries;
		}
	}
}

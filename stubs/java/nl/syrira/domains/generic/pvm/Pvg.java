package nl.syrira.domains.generic.pvm;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the PVG sender program, the outside program that delivers the PVM's outgoing zip
 * to the receiving server. VMInternalPVGServiceImpl loads it from {@code <pvg.directory>/dist/*.jar}
 * in a class loader that sees only the bootstrap classes (and MethodInvokingPVGServiceImpl calls
 * it directly), so it uses the JDK only.
 * <p>
 * {@link #goPVG(String[])} takes {@code -inputfile <zip> -pvgPropertiesFile <folder>} (and ignores
 * {@code -proxypassword}/{@code -p12password}: the stand-in neither signs nor encrypts). It reads
 * {@code pvg.properties} in that folder and, for each destination in {@code pvg.destination}
 * (comma separated), wraps the input file in a message and POSTs it to {@code pvg.receiver.url}.
 * A message that is not answered with HTTP 200 is kept as a {@code .syrira} file in
 * {@code pvg.output.directory}, where the PVM's not-sent tab finds it and can post it again as it
 * is.
 * <p>
 * A message ({@code .syrira}) is a zip archive: first the entry {@value #MESSAGE_ENTRY}
 * (java.util.Properties, ISO-8859-1) with {@code originalFilename}, {@code destination} and
 * {@code date} (ISO-8601 instant), then the input file itself under its original file name.
 * <p>
 * Exit codes (as PvgExitCode reads them): 0 delivered to every destination, 1 not delivered to
 * at least one (kept), 2 unusable input file, 3 any other error.
 */
public final class Pvg {

	public static final int EXIT_OK = 0;
	public static final int EXIT_FAIL_SEND = 1;
	public static final int EXIT_INPUT_INVALID = 2;
	public static final int EXIT_TECH_ERROR = 3;

	/** Name of the header entry of a message. */
	public static final String MESSAGE_ENTRY = "message.properties";
	public static final String MESSAGE_EXTENSION = ".syrira";

	public static final String RECEIVER_URL = "pvg.receiver.url";
	public static final String DESTINATION = "pvg.destination";
	public static final String OUTPUT_DIRECTORY = "pvg.output.directory";

	private static final Logger LOGGER = Logger.getLogger(Pvg.class.getName());
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
			.withZone(ZoneId.systemDefault());
	private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
	private static final int READ_TIMEOUT_MILLIS = 300_000;

	private Pvg() {
	}

	/**
	 * Delivers the input file to the destinations in pvg.properties; returns the exit code.
	 */
	public static int goPVG(String[] args) {
		String inputFile = null;
		String propertiesLocation = null;
		for (int i = 0; i < args.length; i += 2) {
			if (i + 1 >= args.length) {
				LOGGER.severe("Option " + args[i] + " has no value");
				return EXIT_TECH_ERROR;
			}
			switch (args[i]) {
			case "-inputfile" -> inputFile = args[i + 1];
			case "-pvgPropertiesFile" -> propertiesLocation = args[i + 1];
			case "-proxypassword", "-p12password" -> {
				// nothing is signed or encrypted and the proxy comes from the system properties
			}
			default -> {
				LOGGER.severe("Unknown option " + args[i]);
				return EXIT_TECH_ERROR;
			}
			}
		}
		if (inputFile == null || !isUsableInput(new File(inputFile))) {
			LOGGER.severe("Unusable input file: " + inputFile);
			return EXIT_INPUT_INVALID;
		}
		if (propertiesLocation == null) {
			LOGGER.severe("No -pvgPropertiesFile given");
			return EXIT_TECH_ERROR;
		}
		try {
			return deliver(new File(inputFile), loadProperties(new File(propertiesLocation)));
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.SEVERE, "PVG failed: " + e, e);
			return EXIT_TECH_ERROR;
		}
	}

	/**
	 * The input is the PVM's outgoing zip: a readable zip file with at least one entry.
	 */
	private static boolean isUsableInput(File input) {
		if (!input.isFile()) {
			return false;
		}
		try (ZipFile zip = new ZipFile(input)) {
			return zip.size() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	private static Properties loadProperties(File location) throws IOException {
		File file = location.isDirectory() ? new File(location, "pvg.properties") : location;
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	private static int deliver(File input, Properties properties) throws IOException {
		String receiverUrl = required(properties, RECEIVER_URL);
		File outputDirectory = new File(required(properties, OUTPUT_DIRECTORY));
		List<String> destinations = new ArrayList<>();
		for (String destination : required(properties, DESTINATION).split(",")) {
			if (!destination.isBlank()) {
				destinations.add(destination.trim());
			}
		}
		if (destinations.isEmpty()) {
			throw new IOException("No destination in " + DESTINATION);
		}
		Files.createDirectories(outputDirectory.toPath());

		int result = EXIT_OK;
		for (String destination : destinations) {
			Instant date = Instant.now();
			File message = File.createTempFile("message-", ".part", outputDirectory);
			try {
				writeMessage(input, destination, date, message);
				if (post(receiverUrl, message)) {
					LOGGER.info("Delivered " + input.getName() + " to " + destination);
				} else {
					File kept = keep(message, input.getName(), destination, date);
					LOGGER.warning("Not delivered to " + destination + ", kept as " + kept);
					result = EXIT_FAIL_SEND;
				}
			} finally {
				Files.deleteIfExists(message.toPath());
			}
		}
		return result;
	}

	private static String required(Properties properties, String key) throws IOException {
		String value = properties.getProperty(key);
		if (value == null || value.isBlank()) {
			throw new IOException("No " + key + " in pvg.properties");
		}
		return value.trim();
	}

	private static void writeMessage(File input, String destination, Instant date, File message)
			throws IOException {
		Properties header = new Properties();
		header.setProperty("originalFilename", input.getName());
		header.setProperty("destination", destination);
		header.setProperty("date", date.toString());
		try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(message)))) {
			zip.putNextEntry(new ZipEntry(MESSAGE_ENTRY));
			header.store(zip, "message");
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry(input.getName()));
			Files.copy(input.toPath(), zip);
			zip.closeEntry();
		}
	}

	/**
	 * True only for HTTP 200; a connection failure counts as not delivered.
	 */
	private static boolean post(String receiverUrl, File message) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) URI.create(receiverUrl).toURL().openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setFixedLengthStreamingMode(message.length());
			try (OutputStream out = connection.getOutputStream()) {
				Files.copy(message.toPath(), out);
			}
			int status = connection.getResponseCode();
			try (InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (answer != null) {
					answer.transferTo(OutputStream.nullOutputStream());
				}
			}
			LOGGER.info("Receiver answered HTTP " + status);
			return status == 200;
		} catch (IOException e) {
			LOGGER.warning("Delivery to " + receiverUrl + " failed: " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static File keep(File message, String originalFilename, String destination, Instant date)
			throws IOException {
		String base = (originalFilename + "-" + destination + "-" + STAMP.format(date)).replaceAll("[^A-Za-z0-9._-]", "_");
		File kept = new File(message.getParentFile(), base + MESSAGE_EXTENSION);
		for (int i = 1; kept.exists(); i++) {
			kept = new File(message.getParentFile(), base + "-" + i + MESSAGE_EXTENSION);
		}
		Files.move(message.toPath(), kept.toPath());
		return kept;
	}
}

package nl.syrira.pvm.core.util.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message that the PVG could not deliver and kept on this computer as a .syrira file. The file
 * is a zip whose entry "message.properties" holds the original file name, the destination and the
 * date (ISO-8601) of the message; the size is that of the whole file, which is what a resend
 * posts.
 */
public abstract class AbstractLocalSyriraFile {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLocalSyriraFile.class);

	public static final String MESSAGE_ENTRY = "message.properties";

	private final File file;
	protected String originalFilename;
	protected String destination;
	protected Date processingDate;
	protected long size;

	/**
	 * Reads the message header; a file that is no readable message keeps its own name as original
	 * file name and no destination or date.
	 */
	protected AbstractLocalSyriraFile(File file) {
		this.file = file;
		this.size = file.length();
		this.originalFilename = file.getName();
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry(MESSAGE_ENTRY);
			if (entry == null) {
				throw new IOException("no " + MESSAGE_ENTRY);
			}
			Properties header = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				header.load(in);
			}
			originalFilename = header.getProperty("originalFilename", originalFilename);
			destination = header.getProperty("destination");
			String date = header.getProperty("date");
			processingDate = date == null ? null : Date.from(Instant.parse(date));
		} catch (IOException | DateTimeParseException e) {
			LOGGER.warn("Not a readable message: {} ({})", file, e.getMessage());
		}
	}

	public File getFile() {
		return file;
	}
}

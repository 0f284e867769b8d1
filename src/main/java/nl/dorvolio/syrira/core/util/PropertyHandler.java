/*
 * Keeps one properties file in memory over a fixed set of defaults: loadProperties replaces the
 * held values with the file's, setProperty changes them only in memory, and storeProperties writes
 * them back. Read and write failures are logged and do not stop the program.
 */
package nl.dorvolio.syrira.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A properties file in a folder, with defaults for the keys that the file does not hold.
 */
public class PropertyHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyHandler.class);

	private final File file;
	private final String comment;
	private final Properties defaults;
	private Properties properties;

	public PropertyHandler(String directory, String fileName, Properties defaults, String comment) {
		this.file = new File(directory, fileName);
		this.comment = comment;
		this.defaults = defaults;
		// Until loadProperties runs, only the defaults are seen.
		this.properties = new Properties(defaults);
	}

	/**
	 * Reads the file again; a missing file leaves only the defaults.
	 */
	public void loadProperties() {
		// A fresh set is built, so keys dropped from the file do not linger from an earlier load.
		Properties loaded = new Properties(defaults);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (IOException e) {
				LOGGER.warn("Could not read {}", file, e);
			}
		}
		properties = loaded;
	}

	public void storeProperties() {
		try (OutputStream out = new FileOutputStream(file)) {
			// Store writes only values set here, not the defaults.
			properties.store(out, comment);
		} catch (IOException e) {
			LOGGER.warn("Could not write {}", file, e);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
}

package nl.dorvolio.syrira.pvm.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Class that represents the restricted table of accepted codes
 * that identify the indicatieorgaan
 * 
 *
 */
public class IndicatieorgaanRecordTable {

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IndicatieorgaanRecordTable.class);

	/**
	 * The properties object that encapsulate the restricted table
	 */
	private Properties indicatieorgaanRecordTable;

	/**
	 * Check if the code is present in the restricted table
	 * @param code
	 * @return true if valid, false otherwise
	 */
	public boolean isValidCode(String code) {
		// Only the keys of the file count; the values are ignored. This throws
		// NullPointerException if no file was set, or if the code is null.
		return indicatieorgaanRecordTable.containsKey(code);
	}

	/**
	 * Read properties file that contains the valid codes of the indicatieorgaan as keys.
	 * Read errors are logged.
	 * 
	 * @param properties the resource that contains the stated properties.
	 */
	public void setPropertiesFile(Resource properties) {
		// Each call replaces the previous table. If the read fails, the table stays empty or
		// partly loaded, so codes are rejected instead of an exception reaching the caller.
		indicatieorgaanRecordTable = new Properties();
		try (InputStream in = properties.getInputStream()) {
			indicatieorgaanRecordTable.load(in);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

}

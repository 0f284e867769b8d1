package nl.dorvolio.syrira.pvm.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Class that represents the table of valid zorgkantoor codes.
 */
public class ZorgkantoorRecordTable {

	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ZorgkantoorRecordTable.class);

	/**
	 * The properties object that encapsulate the restricted table
	 */
	private Properties zorgkantoorTable;

	/**
	 * Check if the code is present in the table
	 * @param code
	 * @return true if valid, false otherwise
	 */
	public boolean isValidCode(String code) {
		// Only the keys of the file count. This throws NullPointerException if no file was set, or
		// if the code is null.
		return zorgkantoorTable.containsKey(code);
	}

	/**
	 * Read properties file that contains the valid codes of Zorgkantoor as keys.
	 * Read errors are logged.
	 *
	 * @param properties the resource that contains the stated properties.
	 */
	public void setPropertiesFile(Resource properties){
		// Each call replaces the previous table. A failed read is only logged, leaving an empty or
		// partial table that rejects codes.
		zorgkantoorTable = new Properties();
		try (InputStream inputStream = properties.getInputStream()){
			zorgkantoorTable.load(inputStream);
		}catch (IOException e){
			LOGGER.error(e.getMessage(), e);
		}
	}

}

package nl.dorvolio.syrira.pvm.core;

import java.io.File;

/**
 * Internal storage/configuration for the pvm core application.
 * Main purpose is to retrieve the various directories to
 * look for in the filesystem when it comes to loading a pvm.
 *
 *
 *
 */
public class PvmConfig{

	private static String BASE_DIR = File.separator + "SyriRa" + File.separator;
	private static String TEMP_WORKING_DIR = BASE_DIR + "working" + File.separator;

	private String workingDirectory;

	/**
	 * Method returns temporary directory (inside the working directory)
	 */
	public String getTemporaryWorkingDir() {
		// This is plain string concatenation. A working directory with a trailing separator gives
		// a doubled separator. "/data" gives "/data/SyriRa/working/" on Unix, always ending in a
		// separator.
		return this.workingDirectory + TEMP_WORKING_DIR;
	}

	/**
	 * Inject the working directory.
	 *
	 * @param workingDirectory
	 */
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
}

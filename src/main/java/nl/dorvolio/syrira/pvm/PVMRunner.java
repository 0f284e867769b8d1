/*
 * Drives one start of the application: it loads five property sets, may apply a software update
 * from a zip in the application directory, runs an optional pre-execution step, validates the
 * configuration and then hands control to a console or a GUI display controller. Collaborators are
 * injected through the setters and must be set before initialize runs. initializeProperties must
 * run before initAndUpdate, because initialize and softwareUpdate read the loaded sets. An applied
 * update re-reads the property files, writes back saved user and directory settings and sets
 * appRestart, which skips the pre-execution step and is passed to whichever controller is
 * launched.
 */
package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcessor;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.ws.WebServiceClientService;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.util.ZipExtractor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * PVM Runner.
 * 
 */
public class PVMRunner {
	private static final Logger LOGGER = LoggerFactory.getLogger("PVM");

	/**
	 * Marks log entries written just before the process exits or when a run fails.
	 */
	private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

	/**
	 * File names resolved to files through propertiesUtil, both when loading and when storing.
	 */
	private static final String PVM_PROPERTIES = "pvm.properties";
	private static final String INTERNAL_PROPERTIES = "internal.properties";
	private static final String USER_PROPERTIES = "user.properties";
	private static final String GPVM_PROPERTIES = "gpvm.properties";
	/**
	 * The p12 and proxy keys are read from user properties, or pvg when user is missing, and
	 * carried across an update by processUpdate.
	 */
	private static final String PVG_DESTINATION = "pvg.destination";
	private static final String PVG_P12FILE = "pvg.p12file";
	private static final String PVG_P12PASSWORD = "pvg.p12password";
	private static final String HTTP_PROXYPORT = "http.proxyPort";
	private static final String HTTP_PROXYUSER = "http.proxyUser";
	private static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
	private static final String HTTP_PROXYHOST = "http.proxyHost";
	/**
	 * Directory keys in pvm.properties that processUpdate captures before extraction and restores
	 * afterwards.
	 */
	private static final String PVM_APPDATA_DIRECTORY = "appdata.dir";
	private static final String PVM_OUTPUT_DIRECTORY = "pvg.output.directory";
	private static final String PVM_CERTIFICATE_BACKUP_DIRECTORY = "certificate.backup.dir";
	private static final String PVM_TEMP_WORKING_DIRECTORY = "temporary.working.dir";

	/**
	 * In gpvm.properties, ENABLED contacts the web service and then applies an update zip,
	 * LOCAL_ZIP only applies a zip already on disk, and any other value or a missing key skips
	 * updating.
	 */
	private static final String GPVM_UPDATE_STATE = "gpvm.update.state";

	private static final String GPVM_WS_URL = "gpvm.ws.url";

	/**
	 * Returned by getUpdateFile when no named update file matches, whether or not it exists.
	 */
	private static final String DEFAULT_UPDATE_FILE = "update.zip";
	private static final String UPDATE_FILE_PREFIX = "update_";
	/**
	 * Regex tail after prefix and destination; [\w]* allows zero or more word characters, so
	 * destination ABC matches update_ABC_v2.zip and update_ABC_.zip but not update_ABC.zip.
	 */
	private static final String UPDATE_FILE_POSTFIX = "_[\\w]*\\.zip";

	/**
	 * Each set is null when its file could not be resolved or read; initialize exits when pvg or
	 * gpvm is null, so later code reads those two without a check.
	 */
	private Properties propertiesInternal;
	private Properties propertiesUser;
	private Properties propertiesPVG;
	private Properties propertiesGPVM;
	private Properties propertiesPVM;
	private File appDir;
	private WebServiceClientService wsClientService;
	private PvmFileProcessor pvmFileProcessor;
	private PropertiesUtil propertiesUtil;
	private DisplayController guiController;
	private DisplayController consoleController;

	/**
	 * Set only after an update has been fully applied; suppresses pre-execution and is passed to
	 * the display controller.
	 */
	private boolean appRestart = false;
	/**
	 * Derived in initialize from whether an input file path was set; selects stdout over dialogs
	 * for startup errors and the console controller over the GUI.
	 */
	private boolean consoleApp = false;
	private String inputFilePath = null;
	private PreExecutionProcessor preExecutionProcessor;

	/**
	 * Replaces all five sets with freshly loaded objects; processUpdate calls this again so the
	 * extracted files are read.
	 */
	public void initializeProperties() {
		propertiesInternal = getProperties(INTERNAL_PROPERTIES);
		propertiesUser = getProperties(USER_PROPERTIES);
		propertiesPVG = getPVGProperties();
		propertiesGPVM = getProperties(GPVM_PROPERTIES);
		propertiesPVM = getProperties(PVM_PROPERTIES);
	}

	/**
	 * Order matters: initialize sets console mode and verifies required properties, softwareUpdate
	 * may set appRestart, and runPreExecutionProcessor reads that flag.
	 */
	public void initAndUpdate(final File applicationDirectory) {
		initialize(applicationDirectory);
		softwareUpdate();
		runPreExecutionProcessor();
	}

	private void softwareUpdate() {
		final String destinationName = propertiesPVG.getProperty(PVG_DESTINATION);
		final File updateZip = getUpdateFile(destinationName);

		final String updateState = propertiesGPVM.getProperty(GPVM_UPDATE_STATE);
		final String wsUrl = propertiesGPVM.getProperty(GPVM_WS_URL);
		if ("ENABLED".equals(updateState)) {
			wsClientService.setUpdateZip(updateZip);
			wsClientService.setDefaultUri(wsUrl);
			// A non-null result counts as new client code being available, in which case startup
			// is skipped.
			final boolean newClientCodeAvailable = null != wsClientService.checkClientCode();
			if (!newClientCodeAvailable) {
				wsClientService.startup();
			}
		}
		// Both update modes end here; processUpdate does nothing when the chosen zip does not
		// exist.
		if ("ENABLED".equals(updateState) || "LOCAL_ZIP".equals(updateState)) {
			processUpdate(updateZip);
		}
	}

	/**
	 * Program initialization
	 */

	void initialize(final File applicationDirectory) {
		this.appDir = applicationDirectory;
		// setInputFilePath must be called before this, since console mode depends on it.
		consoleApp = inputFilePath != null;
		wsClientService.setConsoleApp(consoleApp);
		// A missing pvg or gpvm set stops the application with exit status 0.
		if (propertiesPVG == null) {
			showErrorAndExit("Bestand pvg.properties niet gevonden.");
		}
		if (propertiesGPVM == null) {
			showErrorAndExit("Bestand gpvm.properties niet gevonden.");
		}
	}

	void setAppDir(File appDir) {
		this.appDir = appDir;
	}

	private void runPreExecutionProcessor() {
		if (appRestart) {
			LOGGER.info("Skipping pre-execution processing because of pending restart.");
		} else {
			if (preExecutionProcessor != null) {
				// The processor is told whether this is a console run.
				final int result = preExecutionProcessor.execute(inputFilePath != null);
				if (result != 0) {
					LOGGER.error(FATAL_MARKER, "A preprocessor indicated a fatal problem. Stopping the application.");
					// A result of -1234 exits with status 0; any other non-zero result becomes the
					// exit status, so 3 exits with 3.
					System.exit(result == -1234 ? 0 : result);
				}
			}
		}
	}

	File getUpdateFile(final String destinationName) {
		// find update files matching update_<destinationName>_<suffix>.zip
		final File[] files = appDir
				.listFiles((dir, name) -> name.matches(UPDATE_FILE_PREFIX + destinationName + UPDATE_FILE_POSTFIX));

		final List<File> fileList = files == null ? new ArrayList<File>() : Arrays.asList(files);
		// The lexicographically first match wins, so update_ABC_a.zip is picked over
		// update_ABC_b.zip.
		Collections.sort(fileList); // default behaviour sorts by alphabet where index 0 is
									// lexicographically
									// first

		// no update files found, return default update.zip
		if (fileList.isEmpty()) {
			// Also reached when listFiles returns null, for instance when appDir is not a
			// directory.
			return new File(appDir, DEFAULT_UPDATE_FILE);
		} else {
			LOGGER.info("Update file " + fileList.get(0).getName() + " found. (Best candidate)");
			return fileList.get(0); // return best candidate
		}
	}

	/**
	 * consoleApp must already be set, as initialize does before calling this, to pick dialog or
	 * stdout.
	 */
	private void showErrorAndExit(final String message) {
		if (!consoleApp) {
			JOptionPane.showMessageDialog(null, message, "Fout bij het opstarten van de PVM.",
					JOptionPane.ERROR_MESSAGE);
		} else {
			System.out.println("Fout bij het opstarten van de PVM: " + message);
		}
		LOGGER.error(FATAL_MARKER, message);
		System.exit(0);
	}

	/**
	 * Start the PVM.
	 */
	public AppExitCode run() {
		// Validation runs before either mode; a validation failure maps to
		// EXIT_CODE_FATAL_VALIDATION_ERR and any other Throwable, errors included, to
		// EXIT_CODE_TECH_ERR.
		try {
			pvmFileProcessor.validateConfig();

			if (consoleApp) {
				return runConsole();
			}
			runGUI();
			// null tells the caller not to exit, leaving the GUI to end the process.
			return null;
		} catch (final ConfigValidationException e) {
			LOGGER.error(FATAL_MARKER, "Configuration files error: " + e.getInvalidMethodName(), e);
			return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
		} catch (final Throwable e) {
			LOGGER.error(FATAL_MARKER, "Tech error: " + e.getMessage(), e);
			return AppExitCode.EXIT_CODE_TECH_ERR;
		}
	}

	/**
	 * Runs the PVM in console mode.
	 * 
	 * @return the exit code of the console run
	 */
	private AppExitCode runConsole() {
		return consoleController.launch(this.inputFilePath, appRestart);
	}

	/**
	 * Runs the PVM in gui mode. The GUI ends the program itself (Finish, Cancel, or the restart
	 * message with EXIT_CODE_RESTART), so the code that launch returns is not used here.
	 */
	private void runGUI() {
		guiController.launch(null, appRestart);
	}

	/**
	 * Retrieves a property, looking in the internal, user and pvg properties in
	 * that order.
	 */
	public String getProperty(final String propertyKey) {
		// A key present in a loaded set wins even with an empty value; the final lookup needs
		// propertiesPVG, which initialize guarantees.
		String propertyValue;

		if (propertiesInternal != null && (propertyValue = propertiesInternal.getProperty(propertyKey)) != null) {
			return propertyValue;
		}

		// Gebruiker specifieke properties (bijv. proxy, p12file) hebben voorrang op
		// properties bestand uit zip
		final String userPropertyValue;
		if (propertiesUser != null && (userPropertyValue = propertiesUser.getProperty(propertyKey)) != null) {
			return userPropertyValue;
		}

		return propertiesPVG.getProperty(propertyKey);
	}

	/**
	 * Loads the pvg properties file.
	 * 
	 * @return the pvg properties, or <code>null</code> when they could not be
	 *         loaded
	 */
	private Properties getPVGProperties() {
		File propFile = propertiesUtil.getPvgPropertiesFile();
		return loadProperties(propFile);
	}

	/**
	 * Loads properties returns <code>null</code> when file is not found
	 */
	private Properties getProperties(String propertyFileName) {
		File propFile = propertiesUtil.getPropertyFile(propertyFileName);
		return loadProperties(propFile);
	}

	/**
	 * A null file, a missing file (warning) and a read error (error) all yield null, which callers
	 * treat as an absent set.
	 */
	private Properties loadProperties(File propFile) {
		Properties props = new Properties();
		if (propFile == null) {
			return null;
		}
		try (FileInputStream propertyStream = new FileInputStream(propFile)) {
			props.load(propertyStream);
			LOGGER.info("properties loaded from: " + propFile.getName());
			return props;
		} catch (FileNotFoundException e) {
			LOGGER.warn("Property file " + propFile.getName() + " not found.", e);
		} catch (IOException ioException) {
			LOGGER.error("Unexpected error while reading properties from property file: " + propFile.getName(),
					ioException);
		}
		return null;
	}

	/**
	 * Writes back the three sets processUpdate restores into; pvg and gpvm are not written here.
	 */
	private void storeProperties() {
		storeProperties(propertiesInternal, INTERNAL_PROPERTIES, "Restored output and temporary directory settings");
		storeProperties(propertiesUser, USER_PROPERTIES, "Restore p12 file and password and proxy settings");
		storeProperties(propertiesPVM, PVM_PROPERTIES, "Restore p12 file and password and proxy settings");
	}

	/**
	 * Rewrites the whole file from the in-memory set; a null set, blank name or unresolved file
	 * skips the write, and write errors are only logged.
	 */
	private void storeProperties(Properties properties, final String propertyFileName, final String comment) {
		if (properties == null || StringUtils.isBlank(propertyFileName)) {
			return;
		}
		File propFile = propertiesUtil.getPropertyFile(propertyFileName);
		if (propFile == null) {
			return;
		}
		try (FileOutputStream propertyStream = new FileOutputStream(propFile)) {
			properties.store(propertyStream, comment);
			LOGGER.info("properties stored into: " + propertyFileName);
		} catch (FileNotFoundException e) {
			LOGGER.warn("Property file " + propertyFileName + " not found.", e);
		} catch (IOException ioException) {
			LOGGER.error("Unexpected error while writing properties to property file: " + propertyFileName,
					ioException);
		}

	}

	/**
	 * Reads from the target when it is loaded, otherwise from the fallback; a key missing from a
	 * loaded target yields null without trying the fallback, and with both sets null the result is
	 * the empty string.
	 */
	private String getProperty(Properties targetPropertySource, Properties fallBackPropertySource,
			final String propertyKey) {
		String propertyValue = "";
		if (targetPropertySource != null) {
			propertyValue = targetPropertySource.getProperty(propertyKey);
		} else if (fallBackPropertySource != null) {
			propertyValue = fallBackPropertySource.getProperty(propertyKey);
		}

		logProperty("update state (old): ", propertyKey, propertyValue);

		return propertyValue;
	}

	/**
	 * Picks the same set that getProperty would read, so a value taken from pvg before the update
	 * is written into the reloaded pvg set.
	 */
	private void setProperty(Properties targetPropertySource, Properties fallBackPropertySource,
			final String propertyKey, final String propertyValue) {

		logProperty("update state (new): ", propertyKey, propertyValue);

		if (propertyValue == null) {
			return; // the key was absent before the update (e.g. no proxy in user.properties)
		}
		if (targetPropertySource != null) {
			targetPropertySource.setProperty(propertyKey, propertyValue);
		} else if (fallBackPropertySource != null) {
			fallBackPropertySource.setProperty(propertyKey, propertyValue);
		}
	}

	private void logProperty(final String msgPrefix, final String propertyKey, final String propertyValue) {
		// The two password keys are logged as ten asterisks; every other value is logged
		// unchanged.
		String value = isSecure(propertyKey) ? StringUtils.repeat('*', 10) : propertyValue;
		LOGGER.info(msgPrefix + propertyKey + "=" + value);
	}

	private boolean isSecure(final String propertyKey) {
		return Arrays.asList(PVG_P12PASSWORD, HTTP_PROXYPASSWORD).contains(propertyKey);
	}

	/**
	 * If there is an update file (update.zip) present, preserve current settings
	 * and user specific settings like p12 and proxy settings, unzip the update and
	 * restore the settings before start up.
	 */
	private void processUpdate(final File updateZip) {
		try {
			// Values are captured before extraction because the zip can overwrite the property
			// files.
			if (updateZip.exists()) {
				final String appDataDir = propertiesPVM.getProperty(PVM_APPDATA_DIRECTORY);
				final String certificateBackupDir = propertiesPVM.getProperty(PVM_CERTIFICATE_BACKUP_DIRECTORY);
				final String temporaryWorkingDir = propertiesPVM.getProperty(PVM_TEMP_WORKING_DIRECTORY);
				final String pvgOutputDirectory = propertiesPVM.getProperty(PVM_OUTPUT_DIRECTORY);
				final String p12file = getProperty(propertiesUser, propertiesPVG, PVG_P12FILE);
				final String p12password = getProperty(propertiesUser, propertiesPVG, PVG_P12PASSWORD);
				final String proxyHost = getProperty(propertiesUser, propertiesPVG, HTTP_PROXYHOST);
				final String proxyPort = getProperty(propertiesUser, propertiesPVG, HTTP_PROXYPORT);
				final String proxyUser = getProperty(propertiesUser, propertiesPVG, HTTP_PROXYUSER);
				final String proxyPassword = getProperty(propertiesUser, propertiesPVG, HTTP_PROXYPASSWORD);

				LOGGER.info("'{}' exists in {}", updateZip, appDir);
				// unzip the update.zip to the current working directory
				final ZipExtractor zip = new ZipExtractor(updateZip);
				// Files in the zip replace those in appDir; the zip is deleted afterwards so the
				// next start does not apply it again.
				zip.extract(appDir);
				// after unzipping the update, remove the update.zip
				updateZip.delete();

				// now we have the ~new~ config file, we reset it with the
				// backup we made above
				initializeProperties();
				// Restores captured values into the reloaded sets; values captured as null leave
				// what the update shipped.
				setProperty(propertiesPVM, null, PVM_APPDATA_DIRECTORY, appDataDir);
				setProperty(propertiesPVM, null, PVM_CERTIFICATE_BACKUP_DIRECTORY, certificateBackupDir);
				setProperty(propertiesPVM, null, PVM_TEMP_WORKING_DIRECTORY, temporaryWorkingDir);
				setProperty(propertiesPVM, null, PVM_OUTPUT_DIRECTORY, pvgOutputDirectory);
				setProperty(propertiesUser, propertiesPVG, PVG_P12FILE, p12file);
				setProperty(propertiesUser, propertiesPVG, PVG_P12PASSWORD, p12password);
				setProperty(propertiesUser, propertiesPVG, HTTP_PROXYHOST, proxyHost);
				setProperty(propertiesUser, propertiesPVG, HTTP_PROXYPORT, proxyPort);
				setProperty(propertiesUser, propertiesPVG, HTTP_PROXYUSER, proxyUser);
				setProperty(propertiesUser, propertiesPVG, HTTP_PROXYPASSWORD, proxyPassword);

				// Persists the restored values so the restarted application reads them.
				storeProperties();

				appRestart = true;
			}
		} catch (final Exception e) {
			// A failure in capture, extraction or restore is logged and startup continues with
			// appRestart still false.
			LOGGER.error("Exeption occurred when running configuration update", e);
		}

	}

	/**
	 * Turns the class name into its class-file resource path, for example a.b.C becomes
	 * a/b/C.class, and asks the class's loader, or the system loader for bootstrap classes; the
	 * result is null when the resource is not found.
	 */
	public static URL getUrlOfClass(final Class<?> clazz) {
		if (clazz == null) {
			throw new NullPointerException();
		}
		final String className = clazz.getName();
		final String resourceName = className.replace('.', '/') + ".class";
		ClassLoader classLoader = clazz.getClassLoader();
		if (classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}
		return classLoader.getResource(resourceName);
	}

	public void setWsClientService(WebServiceClientService wsClientService) {
		this.wsClientService = wsClientService;
	}

	public void setPvmFileProcessor(PvmFileProcessor pvmFileProcessor) {
		this.pvmFileProcessor = pvmFileProcessor;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setGuiController(DisplayController guiController) {
		this.guiController = guiController;
	}

	public void setConsoleController(DisplayController consoleController) {
		this.consoleController = consoleController;
	}

	public void setInputFilePath(final String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}

	public void setPreExecutionProcessor(PreExecutionProcessor preExecutionProcessor) {
		this.preExecutionProcessor = preExecutionProcessor;
	}

}

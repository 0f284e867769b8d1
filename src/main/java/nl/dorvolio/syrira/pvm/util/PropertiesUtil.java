/*
 * Locates, reads and writes the application's property files. Files are looked up first in the
 * application data directory and then on the classpath, at the root or under META-INF; directory
 * settings come from pvm.properties unless injected through setters. pvg.properties in the working
 * directory is assembled from user.properties and internal.properties, stripped of passwords, and
 * then edited key by key by the update, suppress and restore methods. User properties are cached
 * per instance once read, and saving them rewrites both user.properties and pvg.properties.
 */
package nl.dorvolio.syrira.pvm.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.PVMRunner;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class PropertiesUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtil.class);
	/**
	 * Tags the error logged when a required directory cannot be created.
	 */
	private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");
	
	public static String PVM_PROPERTIES = "pvm.properties";
	public static String PVG_PROPERTIES = "pvg.properties";
	public static String USER_PROPERTIES = "user.properties";
	public static String INTERNAL_PROPERTIES = "internal.properties";
	
	/**
	 * Injected directory overrides; while null, the getters read the matching key from
	 * pvm.properties on every call.
	 */
	private String appDataDirectory;
	private String notSendDirectory;
	private String certificateBackupDirectory;
	/**
	 * When set, written into each generated pvg.properties under certificateCache.directory.
	 */
	private String certificateCacheDirectory;
	private WorkingDirService workingDirService;
	/**
	 * Cache of user properties shared by loadUserProperties and saveUserProperties; null until a
	 * user file has been read or saved.
	 */
	private Properties sessionUserProperties;

	public static final String PVG_P12FILE = "pvg.p12file";
	public static final String PVG_P12PASSWORD = "pvg.p12password";
	public static final String HTTP_PROXY_HOST = "http.proxyHost";
	public static final String HTTP_PROXY_PORT = "http.proxyPort";
	public static final String HTTP_PROXY_USER = "http.proxyUser";
	public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
	public static final String PROXY_AUTHENTICATIONSCHEMA_NTLM = "proxy.authenticationschema.ntlm";
	public static final String PROXY_DOMAIN_NTLM = "proxy.domain.ntlm";
	public static final String PVM_P12FILE_PASSWORD_REMEMBER = "pvm.p12file.password.remember";
	/**
	 * Written to user.properties in place of the p12 password when the password is not to be
	 * remembered.
	 */
	public static final String PROMPT_FOR_P_12_PASSWORD = "$PROMPT_FOR_P12_PASSWORD";
	public final static String NO_P12_CONFIGURED_PLACEHOLDER = "$P12_PATH";
	
	public final static String PVG_DESTINATIONCERT = "pvg.destinationcert";
	
	public static final String PVG_DESTINATION = "pvg.destination";
	public static final String PVG_TRYTOSEND = "pvg.trytosend";
	
	public static final String CERTIFICATECACHE_DIRECTORY = "certificateCache.directory";

	public final static String PROP_UTIL_SUPPRESSION_PREFIX = "propUtil.suppressionPrefix";

	
	public String getAppDataDir() {
		if(appDataDirectory != null){
			return appDataDirectory;
		}
		Properties propWorkDir = loadDirectoryProperties(PVM_PROPERTIES);
		// Returns null when either the key or the file is absent.
		return propWorkDir.getProperty("appdata.dir");
	}

	public String getNotSendDirectory() {
		if(notSendDirectory != null){
			return notSendDirectory;
		}
		Properties prop = loadDirectoryProperties(PVM_PROPERTIES);
		return prop.getProperty("pvg.output.directory");
	}


	public String getCertificateBackupDir() {
		if (certificateBackupDirectory != null){
			return certificateBackupDirectory;
		}
		Properties prop = loadDirectoryProperties(PVM_PROPERTIES);
		return prop.getProperty("certificate.backup.dir");
	}

	public File getDirCertificateBackup(){
		File certificateBackupDir = new File(getCertificateBackupDir());
		ensureDirectoryExistsCreateIfNot(certificateBackupDir);
		return certificateBackupDir;
	}
	
	
	public File getDirNotSend(){
		File notSendDirectory = new File(getNotSendDirectory());
		ensureDirectoryExistsCreateIfNot(notSendDirectory);
		return notSendDirectory;
	}
	
	/**
	 * mkdirs can return false when another thread or process created the directory meanwhile, so
	 * existence is checked again before treating it as fatal.
	 */
	private synchronized void ensureDirectoryExistsCreateIfNot(File directory) {
		if (!directory.exists()){
			if (directory.mkdirs() == false){
				if (!directory.exists()){  // double check failure
					String message = "Can't create directory! " + directory;
					LOGGER.error(FATAL_MARKER, message);
					throw new RuntimeException(message);
				}
			}
		}
	}

	/**
	 * Reads from the classpath only and never returns null: a missing file gives an empty set and
	 * a read error gives whatever was loaded, with the error logged.
	 */
	private Properties loadDirectoryProperties(String propertiesFileName) {
		Properties properties = new Properties();
		File propFile = getFileThroughURL(propertiesFileName);
		if (propFile == null) {
			return properties;
		}
		try (FileReader propReader = new FileReader(propFile)){
			properties.load(propReader);
		} catch (FileNotFoundException e) {
			LOGGER.warn("Property file {} not found.", propFile.getAbsolutePath(), e);
		} catch (IOException e) {
			LOGGER.error("Unexpected error while handling property file {}", propFile.getAbsolutePath(), e);
		} 
		LOGGER.info("Properties loaded from {}", propFile.getAbsolutePath());
		return properties;
	}

	/**
	 * For getting property files, which may be in the application data directory or on the classpath.
	 */
	public File getPropertyFile(String propertyFileName) {
		
		// try the application data dir
		String propertiesDir = getAppDataDir();
		// With no application data directory the parent is null and the name resolves against the
		// current working directory.
		File propFile = new File(propertiesDir, propertyFileName);
		if (!propFile.isFile()) {
			// then try via the URL
			propFile = getFileThroughURL(propertyFileName);
		}
		return propFile;
	}
	
	public File getFileThroughURL( String srcFileName) {
		// Tries the bare name, then the same name under META-INF, e.g. pvm.properties and then
		// META-INF/pvm.properties.
		URL srcFileURL = PVMRunner.class.getClassLoader().getResource(srcFileName);
		if (srcFileURL == null){
			srcFileURL =  PVMRunner.class.getClassLoader().getResource("META-INF/"+srcFileName);
		}
		if (srcFileURL == null) {
			LOGGER.warn("Property file {} not found.", srcFileName);
			return null;
		}
		URI srcFileURI = null;
		try {
			srcFileURI = srcFileURL.toURI();
			return new File(srcFileURI);
		} catch (URISyntaxException ex) {
			LOGGER.error("Unexpected error while reading properties from property file: {}",srcFileName, ex);
			return null;
		}catch(IllegalArgumentException ex){
			// File(URI) rejects URIs that are not hierarchical file URIs or that carry an
			// authority; only the authority case is recovered here.
			LOGGER.debug("A IllegalArgumentException has occurred possibly an authority component: {}",srcFileURI,ex);
			return getFileWithAuthority(srcFileURI);
		}
	}

	private File getFileWithAuthority(URI srcFileURI) {
		File file = null;
		if (srcFileURI.getAuthority() != null) {
			LOGGER.debug("Found a authority in: {}", srcFileURI);
			file = new File("//" + srcFileURI.getAuthority() + srcFileURI.getPath());
			if(file.exists()){
				return file;
			}
		}
		LOGGER.warn("No authority found in: {}, returning null.", srcFileURI);
		return null;
	}
	
	/**
	 * Returns properties from application-data-dir/fileName or META-INF/fileName.
	 * @param fileName
	 * @return properties, or null if no such file found
	 */
	public Properties loadProperties(String fileName){
		File propFile = getPropertyFile(fileName);
		return loadPropertiesByFile(propFile);
	}

	/**
	 * Unlike loadDirectoryProperties, a null file yields null; read errors are logged and leave
	 * the set empty or partial.
	 */
	private Properties loadPropertiesByFile(File propFile) {
		Properties properties = new Properties();
		if (propFile == null) return null;
		try(FileReader propReader = new FileReader(propFile)){
			properties.load(propReader);
		} catch (FileNotFoundException e) {
			LOGGER.warn("Property file {} not found.", propFile.getName(), e);
		} catch (IOException e) {
			LOGGER.error("Unexpected error while handling property file {}", propFile.getName(), e);
		}
		LOGGER.debug("Properties loaded from {}", propFile.getName());
		return properties;
	}
	
	public Properties getPvgProperties(){
				File propFile = getPvgPropertiesFile();
				return loadPropertiesByFile(propFile);
	}
	
	public File getPvgPropertiesFile(){
		try {
			// Returns null when the working directory cannot be determined; the file itself may
			// not exist yet.
			return new File(workingDirService.getWorkingDir(), PVG_PROPERTIES);
		} catch (TechErrorException e) {
			LOGGER.error("Error error getting pvg.properties file.", e); 
		}
		return null;
	}
	
	public void createPvgProperties(File userProperties) {
		File internalProperties = getPropertyFile(INTERNAL_PROPERTIES);
		// The default user.properties is looked up even when a file is passed, because
		// defaultIfNull takes both values up front.
		createPvgProperties(ObjectUtils.defaultIfNull(userProperties,getPropertyFile(USER_PROPERTIES)), internalProperties);
	}
	
	private void createPvgProperties(File userProperties, File internalProperties) {
			// Without both source files nothing is written, and an existing pvg.properties is left
			// as it is.
			if (userProperties == null 
					|| !userProperties.exists()
					|| internalProperties == null
					|| !internalProperties.exists()){
				LOGGER.debug("File user.properties and/or internal.properties does not exist, assume pvg.properties is present.");
				return;
			}
			try {
				
				// Writing must come first, because setting the output directory reads back the
				// file just written. Once the session cache is filled, its contents are used
				// instead of the given user file.
				writePvgProperties(loadUserProperties(userProperties), loadPropertiesByFile(internalProperties));
				setWorkingDirOnPVGOutputDir();
			} catch (IOException | TechErrorException e) {
				LOGGER.error("Error during assembly of file pvg.properties.", e);
			}
	}

	
	private void writePvgProperties(Properties userProperties, Properties internalProperties) throws TechErrorException, IOException {
			File pvgProperties = new File(workingDirService.getWorkingDir(), PVG_PROPERTIES);
			Properties properties = new Properties();
			properties.putAll(userProperties);
			// Internal values are added after user values, so on a shared key the internal value
			// wins; the cache directory then overrides both.
			properties.putAll(internalProperties);
			if (certificateCacheDirectory != null) {
				properties.put(CERTIFICATECACHE_DIRECTORY, certificateCacheDirectory);
			}
			// Passwords are never written to pvg.properties, whichever source supplied them.
			properties.remove(PVG_P12PASSWORD);
			properties.remove(HTTP_PROXY_PASSWORD);
			saveProperties(properties, pvgProperties, "pvg.properties");
			
	}

	/**
	 * Only the first call that finds a file reads it; later calls ignore the argument and return a
	 * fresh copy, so callers cannot alter the cache. Without a file the copy is empty.
	 */
	public Properties loadUserProperties(File userProperties){
		if (sessionUserProperties == null){
			File file = ObjectUtils.defaultIfNull(userProperties, getPropertyFile(USER_PROPERTIES));
			sessionUserProperties = loadPropertiesByFile(file);
		}
		Properties properties = new Properties();
		// While no user file has been found the cache stays null, so the next call searches again
		// and may honour a different argument.
		if (sessionUserProperties != null) {
			properties.putAll(sessionUserProperties);
		}
		return properties;
	}
	
	public synchronized void saveUserProperties(Properties userProperties) throws IOException {
		// The cache keeps the unmasked values, so the rest of the session still sees the real p12
		// password.
		sessionUserProperties = userProperties;
		Properties properties = new Properties();
		properties.putAll(userProperties);
		// Masking needs the flag to be present and not parse as true: remember=false or
		// remember=yes writes the placeholder, while a missing flag writes the password as given.
		if ( properties.containsKey(PVM_P12FILE_PASSWORD_REMEMBER)
				&& !Boolean.parseBoolean(properties.getProperty(PVM_P12FILE_PASSWORD_REMEMBER))){
			properties.setProperty(PVG_P12PASSWORD, PROMPT_FOR_P_12_PASSWORD);
		}
		File file = getPropertyFile(USER_PROPERTIES);
		saveProperties(properties, file, "User properties updated");
		// pvg.properties is regenerated from the cache just set, again without passwords.
		createPvgProperties(null);
	}

	
	private void setWorkingDirOnPVGOutputDir() throws IOException{
		Properties pvgProps = getPvgProperties();
		// Creates the not-send directory if needed and stores its canonical path, overriding any
		// value copied from the sources.
		pvgProps.setProperty("pvg.output.directory", getDirNotSend().getCanonicalPath());
		savePvgProperties(pvgProps, "Setting the PVG output Directory");
	}
	
	private void savePvgProperties(Properties properties, String comments){
		saveProperties(properties, getPvgPropertiesFile(), comments);		
	}
	
	public void saveProperties(Properties properties, String fileName, String comments){
		saveProperties(properties, getPropertyFile(fileName), comments);		
	}

	/**
	 * Overwrites the whole file; write errors are logged and not rethrown.
	 */
	public void saveProperties(Properties properties, File file, String comments){
		try(FileOutputStream outputStream = new FileOutputStream(file)){
			properties.store(outputStream, comments);
		} catch (IOException e) {
			LOGGER.error("Error during writing of {} file.", file.getAbsolutePath(),e);
		}
	}

	public void updatePvgPropertiesFile(Collection<Destination> destinations) throws IOException {
		Properties properties = getPvgProperties();
		// Names are joined with commas in iteration order, e.g. A and B give A,B; an empty
		// collection gives an empty value.
		properties.setProperty(PVG_DESTINATION,  joinDestinationNames(destinations));
		savePvgProperties(properties, "Updated "+PVG_DESTINATION);
	}
			
	private String joinDestinationNames(Collection<Destination> destinations) {
		List<String> names = new ArrayList<>();
		for(Destination destination : destinations){
			names.add(destination.getName());
		}
		return StringUtils.join(names, ",");
	}
	
	public void setPvgTryToSend(boolean pvgTryToSend) {
		Properties properties = getPvgProperties();
		properties.setProperty(PVG_TRYTOSEND, String.valueOf(pvgTryToSend));
		savePvgProperties(properties, "Updated "+PVG_TRYTOSEND);
	}
	
	public  void suppressPvgProperties(List<String> suppress){
		Properties properties = getPvgProperties();
		// The timestamp makes the prefix distinct per call, e.g. pvg.destination moves to
		// zttpPropUtil.suppressed123.pvg.destination when the time is 123.
		String prefix = "zttpPropUtil.suppressed"+System.currentTimeMillis()+".";
		if (suppress != null) {
			boolean doSave = false;
			for (String suppressedKey : suppress) {
				String v = properties.getProperty(suppressedKey);
				// Listed keys that are absent are skipped; if none is moved, nothing is saved and
				// no marker is set.
				if (v == null) {
					LOGGER.warn("{}: property not found, cannot suppress", suppressedKey);
					continue;
				}
					properties.setProperty(prefix + suppressedKey, v);
					properties.remove(suppressedKey);
					doSave = true;
			}
			if (doSave) {
				String suppressionKey = PROP_UTIL_SUPPRESSION_PREFIX;
				// Only one suppression may be outstanding; the check runs before saving, so a
				// rejected call leaves the file unchanged.
				if (properties.getProperty(suppressionKey) != null) throw new IllegalStateException("Double suppression not supported, restore first");
				// The marker records the prefix so restoreSuppressedPvgProperties can find the
				// moved keys.
				properties.setProperty(suppressionKey, prefix);
				savePvgProperties(properties, "Suppressed some properties");
			}
		}
	}

	public void restoreSuppressedPvgProperties(){
		Properties properties = getPvgProperties();
		// Without a recorded marker nothing is changed or saved.
		String prefix = properties.getProperty(PROP_UTIL_SUPPRESSION_PREFIX);
		if (prefix != null) {
			for (Object o : properties.keySet()) {
				if (o instanceof String) {
					String key = (String) o;
					if (key.startsWith(prefix)) {
						String v = properties.getProperty(key);
						properties.put(key.substring(prefix.length()), v);
						properties.remove(key);
					}
				}
			}
			// Removing the marker lets a later suppression pass the double-suppression check.
			properties.remove(PROP_UTIL_SUPPRESSION_PREFIX);
			savePvgProperties(properties, "Restored suppressed properties");
		}
	}

	public boolean getPvgTryToSend() {
		Properties properties = getPvgProperties();
		// A missing or non-true value reads as false.
		return Boolean.parseBoolean(properties.getProperty(PVG_TRYTOSEND));
	}
	
	public static boolean isCertificateConfigured(String p12file){
		// The $P12_PATH placeholder counts as not configured, like null or an empty path.
		return (p12file != null && !p12file.isEmpty() && !p12file.equals(NO_P12_CONFIGURED_PLACEHOLDER));
	}

	public void setAppDataDirectory(String appDataDirectory) {
		this.appDataDirectory = appDataDirectory;
	}

	public void setNotSendDirectory(String notSendDirectory) {
		this.notSendDirectory = notSendDirectory;
	}


	public void setCertificateBackupDirectory(String certificateBackupDirectory) {
		this.certificateBackupDirectory = certificateBackupDirectory;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public String getCertificateCacheDirectory() {
		return certificateCacheDirectory;
	}

	public void setCertificateCacheDirectory(String certificateCacheDirectory) {
		this.certificateCacheDirectory = certificateCacheDirectory;
	}

}

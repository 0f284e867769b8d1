package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.PropertiesChangedListener;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.CmsSecuredStreamException;
import nl.syrira.core.crypto.impl.JavaKeystore;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.pseudonym.hash.PseudonimizationRecordContext;
import nl.syrira.pseudonym.hash.PseudonimizationRecordContextValidator;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource with life cycle code (plus one validating stub) that tries to
 * initialize, update and read {@link SyriRaServerResource managed resources}.
 */
public class ResourceManager implements PseudonimizationRecordContextValidator,
		PropertiesChangedListener, FileValidator, ReportContributor {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceManager.class);

	/** One minute length in milliseconds. */
	private static final long ONE_MINUTE_MILLIS = 60000L;

	/** Property with keystore file location and name for decryption. */
	private static final String P12_FILE_PROPERTY = "pvg.p12file";
	/** Property with keystore password. */
	private static final String P12_PASSWORD_PROPERTY = "pvg.p12password";

	/** The managed resource. */
	private SyriRaServerResource managedResource;

	/** Location of the resource on disk. */
	private File local;
	/** Signer of resource contents. */
	private Certificate signer;
	/** Flag indicating that resource is a plain text resource. */
	private boolean plainTextResource = false;
	/** Default resource location. */
	private String factoryDefaultUrl;
	/** Selector for subset of data in resource. */
	private String selector;
	/** Generic support for app properties. */
	private PropertiesUtil propertiesUtil;
	/** Optional source for property changes, bound than get KS parameters. */
	private PVMRunnerContextConfigurer contextConfigurer;
	/** Optional factory via {@linkplain PseudonimizationRecordContextValidator}. */
	private ValidationDescriptionFactory descrFactory;
	/** Configurable problem code for validation of resource contents. */
	private int initFailureCode = 1301;
	/** Configurable problem description. */
	private String initFailureMsg = "data kon niet worden ingelezen.";
	/** Configurable failure code description. */
	private String initFailureReason;
	/** Why the last initialisation failed, null when it did not. */
	private String initFailure;
	/** Configurable fatal indicator (affects handling of batches). */
	private boolean initFailureFatal = true;
	/** Configurable problem code for validation contents after expiry date. */
	private int outOfDateCode = 1302;
	/** Configurable problem description for validation contents after expiry date. */
	private String outOfDateMsg = "data niet langer geldig.";
	/** Configurable fatal indicator (affects handling of batches). */
	private boolean outOfDateFatal = true;
	/** Client for HTTP resource retrieval. */
	private HttpProxyClient httpProxyClient;
	/** Keystore path/filename. */
	protected String keyStoreFilePath;
	/** Keystore password. */
	private String keyStorePassword;
	/** Configurable toggle for resource initialisation at start of batch. */
	private boolean initializeOnFirstRecordEnabled = true;
	/** Conditional on-disk update threshold in minutes. */
	private long cacheAgeThresholdInMinutes = 60L;
	/** Indicator for required protection type of resource file. */
	protected String protectionType = "syrira";
	/** Resource title for error reporting and filenames. */
	private String resourceTitle;
	/** Toggle for resource initialisation on file validation. */
	private boolean initializeOnFileEnabled = true;

	public void initializeRegister() {
		// reset the state of the previous initialisation (not the configured message)
		initFailure = null;
		// try local first (potentially offline or test env), and mitigate any issue
		Exception cacheFailure = attemptLocalCacheFirst();
		if (cacheFailure != null
				&& ResourceInitialisationFailureException.class.equals(cacheFailure.getClass())) {
			LOGGER.warn("Resource initialization failure", cacheFailure);
			initFailure = cacheFailure.getMessage();
			return;
		}
		// retry and mitigate any issue on default, and update,
		if (cacheFailure != null) {
			LOGGER.info("Factory default because: {}", cacheFailure.getMessage());
			thenResortToFactoryDefaults();
		}
	}

	/**
	 * Delete all cache data (properties, binary and other).
	 */
	public void purgeCache() {
		Properties cacheProps = loadCacheProperties();
		if (cacheProps != null) {
			String filename = cacheProps.getProperty("file");
			if (filename != null) {
				LOGGER.info("Removing {}", filename);
				File cache = new File(filename);
				if (cache.exists() && cache.isFile() && cache.canWrite()) {
					try {
						Files.delete(cache.toPath());
					} catch (IOException ioe) {
						LOGGER.error("Failed to delete {}: {}", cache.getPath(), ioe.getMessage());
					}
				} else {
					LOGGER.error("Cannot delete {} exist={}, file={}, writable={}",
							cache.getPath(), cache.exists(), cache.isFile(), cache.canWrite());
				}
			}
		} else {
			LOGGER.info("No cache to purge.");
		}
		local = null;
		signer = null;
	}

	public Certificate getSigner() {
		return signer;
	}

	public CertificateInfo getSignerInfo() {
		if (signer instanceof X509Certificate x509) {
			return new CertificateInfo(x509);
		}
		return null;
	}

	/**
	 * Optional selector, for managing totally different versions based on some
	 * region, organization or other qualifier on one file that switch to a filter subset
	 * for the registered data.
	 *
	 * @return string (possibly blank) with data selector for any postal codes
	 */
	public String getSelector() {
		return selector;
	}

	/**
	 * Try the cache first.
	 *
	 * @return null if all is well, exception caught or created otherwise
	 */
	private Exception attemptLocalCacheFirst() {
		if (localCachePresent()) {
			// populate from existing data
			try {
				try (InputStream is = fromCache()) {
					int count = managedResource.loadData(is, selector);
					LOGGER.debug("Read {} from cache.", count);
					// get local signer from cache
					readSigner(is);
				}
				if (updateCache()) {
					// repeat, better have it ready
					try (InputStream is = fromCache()) {
						int count = managedResource.loadData(is, selector);
						LOGGER.debug("Read {} after update cache.", count);
						// get current updated signer from cache
						readSigner(is);
					}
				}
				requireValid(managedResource);
				return null;
			} catch (ResourceInitialisationFailureException r) {
				purgeCacheIgnoringExceptions();
				return r;
			} catch (Exception e) {
				purgeCacheIgnoringExceptions();
				return e;
			}
		}
		return new RuntimeException("No local cache");
	}

	private void purgeCacheIgnoringExceptions() {
		// ignore anything, reset all and move on
		try {
			purgeCache();
		} catch (RuntimeException rte) {
			LOGGER.warn("Ignoring exception during cache purge: {}", rte.getMessage());
		}
	}

	/**
	 * Try default data, than forget the cache completely and register the signer and
	 * its contents for report context.
	 */
	private void thenResortToFactoryDefaults() {
		int attempts = 0;
		// try default data, possibly again
		do {
			// reset all and move on
			purgeCacheIgnoringExceptions();
			boolean retry = false;
			try (InputStream is = fromDefault(attempts)) {
				int count = managedResource.loadData(is, selector);
				LOGGER.debug("Read {}.", count);
				// get default signer from file
				exceptionOnInvalidSigner(is);
			} catch (ResourceInitialisationFailureException r) {
				LOGGER.warn("Resource initialization failure", r);
				initFailure = r.getMessage();
				return;
			} catch (Exception e) {
				if (attempts > 0 ) {
					LOGGER.warn("Resource initialization failure", e);
					initFailure = e.getMessage();
				} else {
					// try with plain data and no signature
					LOGGER.info("Attempt {} failed: {}, retrying...", attempts, e.getMessage());
					retry = true;
					attempts += 1;
				}
				if (!retry) {
					return;
				}
				continue;
			}
			break;
		} while (true);
		// then try update and cache with current signer bound to local cache
		try {
			if (updateCache()) {
				try (InputStream is = fromCache()) {
					int count = managedResource.loadData(is, selector);
					LOGGER.debug("Read {} after update.", count);
					// get current updated signer from cache
					readSigner(is);
				}
			}
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.warn("Updating local cache failed: {}", e.getMessage(), e);
			} else {
				LOGGER.warn("Updating local cache failed: {}", e.getMessage());
			}
		}
	}

	/**
	 * Findings signer and verify signature on local or defaults content.
	 *
	 * @param is opened stream under investigation
	 * @throws IOException invalid signer on local or default data
	 */
	private void exceptionOnInvalidSigner(InputStream is) throws IOException {
		Certificate previousSigner = signer;
		boolean reset = true;
		try {
			readSigner(is);
			String verdict = plainTextResource
					? null
					: validateSigner(signer, (File) null, resourceTitle);
			if (verdict != null) {
				throw new IOException("Signer problem: " + verdict);
			}
			reset = false;
		} finally {
			if (reset) {
				signer = previousSigner;
			}
		}
	}

	/**
	 * Validate mandatory valid from and invalid after dates in resource header.
	 *
	 * @param fromCache populated resource
	 */
	private void requireValid(SyriRaServerResource fromCache) {
		LocalDateTime now = LocalDateTime.now();
		if (fromCache.getValidFrom().isAfter(now)) {
			throw new RuntimeException("Not yet valid." + '('
					+ fromCache.getInformationString() + ')');
		}
		if (fromCache.getInvalidAfter().isBefore(now)) {
			throw new RuntimeException("Cache content expired. (" + fromCache.getInformationString() + ')');
		}
		// clear to proceed, don't return a stream (may populate plainTextResource indicator)
	}

	/**
	 * Opens the factory default resource: a local file (decrypted on the first
	 * attempt, plain on later attempts) or otherwise downloaded into the cache.
	 *
	 * @param attempt keep retrying with unprotected data if load fails
	 * @return signed (or in case of load issues, plain) up to date content
	 * @throws IOException as in any exception
	 */
	@SuppressWarnings("resource")
	InputStream fromDefault(int attempt) throws IOException {
		plainTextResource = false;
		URI url;
		try {
			url = new URI(factoryDefaultUrl);
		} catch (URISyntaxException e) {
			throw new IOException("Cannot handle URL " + factoryDefaultUrl, e);
		}
		if ("file".equals(url.getScheme())) {
			if (attempt == 0) {
				// optimistic encrypted data needed for local file
				LOGGER.debug("Trying with decryption");
				return wrapWithDecryption(url.toURL().openStream());
			} else {
				// plain data
				LOGGER.debug("Trying plain");
				plainTextResource = true;
				return url.toURL().openStream();
			}
		} else if (downloadData(url)) {
			// determine protected/plain and return appropriate stream
			return fromCache();
		}
		throw new FileNotFoundException("Cannot load default.");
	}

	/**
	 * Dowload data and populate {@link #local} if possible.
	 *
	 * @param url location for update
	 * @return true if we have some data that might even be useful
	 * @throws IOException as in any exception
	 */
	boolean downloadData(URI url) throws IOException {
		if (httpProxyClient == null) {
			throw new IOException("Cannot download from " + url + " without HttpProxyClientFactory");
		}
		// starting a new cache job optimistically
		Properties cacheProps = new Properties();
		cacheProps.setProperty("url", url.toString());
		cacheProps.setProperty("protection", protectionType);
		local = File.createTempFile(resourceTitle + '-', ".bin",
				new File(propertiesUtil.getAppDataDir()));
		cacheProps.setProperty("file", local.toString());
		InputStream fromNet = null;
		OutputStream toFile = null;
		try (@SuppressWarnings("resource")
		CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			// initialise the "get" operation.
			HttpGet method = new HttpGet(url);
			CloseableHttpResponse response = client.execute(method);
			if (response.getCode() != 200) {
				LOGGER.info("Failed to get data from url {}, status: {}", url,
						response.getReasonPhrase());
				if (local.exists() && !local.delete()) {
					LOGGER.warn("Deleting {} failed, leaving empty file behind, sorry.", local);
				}
				throw new IOException("Download failed: " + response.getReasonPhrase());
			}
			// we are in
			fromNet = response.getEntity().getContent();
			toFile = new FileOutputStream(local);
			IOUtils.copy(fromNet, toFile);
		} finally {
			if (toFile != null) {
				toFile.close();
			}
			if (fromNet != null) {
				fromNet.close();
			}
		}
		cacheProps.setProperty("timestamp", LocalDateTime.now().toString());
		// and at the very end, record the new cache
		saveCacheProperties(cacheProps, "Resource manager " + resourceTitle);
		// failures have been thrown as exceptions already
		return true;
	}

	/**
	 * @return true if and only if meta data was found, confirmed and pointed to a file
	 */
	private boolean localCachePresent() {
		Properties cacheProps = loadCacheProperties();
		if (cacheProps == null) {
			return false;
		}
		if (cacheProps.getProperty("file") != null) {
			File data = new File(cacheProps.getProperty("file"));
			// combining with external validation
			if (data.exists() && data.isFile()) {
				local = data;
			}
		}
		return local != null
				&& local.exists() && local.isFile();
	}

	/**
	 * @return filename based on resource title, {@link #resourceTitle}
	 */
	private String getCachePropertiesFilename() {
		return (resourceTitle + "-cache.properties").replaceAll(" +", "_");
	}

	/**
	 * @return cache file properties, possibly null
	 */
	Properties loadCacheProperties() {
		return propertiesUtil.loadProperties(getCachePropertiesFilename());
	}

	/**
	 * Persists cache properties
	 *
	 * @param props
	 * @param comment
	 * @return the properties persisted
	 */
	Properties saveCacheProperties(Properties props, String comment) {
		propertiesUtil.saveProperties(props, new File(propertiesUtil
				.getAppDataDir(), getCachePropertiesFilename()), comment);
		return props;
	}

	/**
	 * Provides opened file stream for the cached data, while determining
	 * whether we're looking at {@link #plainTextResource plain text}.
	 *
	 * @return stream that must be closed
	 * @throws IOException as in NoSuchFile or private key access exceptions
	 */
	InputStream fromCache() throws IOException {
		LOGGER.debug("Loading from cache");
		plainTextResource = false;
		Properties cacheProps = loadCacheProperties();
		if (cacheProps.getProperty("file") != null) {
			File data = new File(cacheProps.getProperty("file"));
			String protection = cacheProps.getProperty("protection", "plaintext");
			if ("plaintext".equals(protection)) {
				LOGGER.debug("Plain data from file {}", data.getPath());
				plainTextResource = true;
				return new FileInputStream(data);
			} else if ("syrira".equals(protection) || "syrira:signed".equals(protection)) {
				LOGGER.debug("Protected data from file {}", data.getPath());
				return wrapWithDecryption(new FileInputStream(data));
			}
		}
		throw new FileNotFoundException("Cache file not found (see " + getCachePropertiesFilename() + ')');
	}

	/**
	 * Wrap a given stream for this keystore environment.
	 *
	 * @param rawStream to wrap
	 * @return resulting decrypting stream
	 * @throws IOException for any
	 */
	protected InputStream wrapWithDecryption(InputStream rawStream) throws IOException {
		try {
			return new CmsSecuredInputStreamFactory()
					.openStream(rawStream, new JavaKeystore(keyStoreFilePath, keyStorePassword));
		} catch (CmsSecuredStreamException e) {
			rawStream.close();
			throw e;
		}
	}

	/**
	 * Download fresh data into the cache unless the cache was updated recently.
	 *
	 * @return true if data was updated
	 * @throws IOException for any
	 * @throws URISyntaxException for malformed website address
	 */
	boolean updateCache() throws IOException, URISyntaxException {
		// best evidence for where to get data from in the first place
		Properties prev = loadCacheProperties();
		if (skipUpdate()) {
			return false;
		}
		String update = managedResource.getUpdateUrl();
		if (update == null) {
			LOGGER.debug("No update location in data.");
			update = prev == null ? null : prev.getProperty("url");
		}
		if (update == null) {
			LOGGER.warn("No update location.");
			return false;
		}
		// let the chips fall
		downloadData(new URI(update));
		// optimistic, remove obsolete cache file
		if (prev != null) {
			File old = new File(prev.getProperty("file", resourceTitle + "-wopper.bin"));
			LOGGER.debug("Obsolete previous cache file: {}", old.getPath());
			if (old.exists() && old.canWrite()) {
				if (!old.delete()) {
					LOGGER.error("Failed to  delete {}", old.getPath());
				}
			} else {
				LOGGER.warn("Cannot delete {}", old.getPath());
			}
		}
		return true;
	}

	/**
	 * Rate limiting code based on {@link #local} file.
	 *
	 * @return true if the cache was updated recently
	 */
	private boolean skipUpdate() {
		if (local == null) {
			LOGGER.warn("Updating cache without previous file.");
		} else {
			long millisAge = Math.max(0L, System.currentTimeMillis() - local.lastModified());
			// require the configured age, and never less than 15 seconds, before an update
			if (millisAge < Math.max(15000L, cacheAgeThresholdInMinutes * ONE_MINUTE_MILLIS)) {
				LOGGER.debug("Recently updated.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Bind signer only when stream is from decryption, i.e. {@link CmsSecuredInputStream}.
	 *
	 * @param is read signer if observed
	 */
	private void readSigner(InputStream is) {
		if (is instanceof CmsSecuredInputStream) {
			X509Certificate cert = ((CmsSecuredInputStream) is).findSigner();
			LOGGER.info("Resource content signed by: {}",
					new CertificateInfo(cert).getSubjectCN());
			signer = cert;
		}
	}

	/**
	 * Location of the factory default resource.
	 *
	 * @param factoryDefaultUrl complying with java URL
	 */
	public void setFactoryDefaultUrl(String factoryDefaultUrl) {
		this.factoryDefaultUrl = factoryDefaultUrl;
	}

	/**
	 * @param selector blank by default, not created until there's a good case, but
	 *        utilized for {@link SyriRaServerResource#loadData(InputStream, String)}
	 */
	public void setSelector(String selector) {
		this.selector = selector;
	}

	/**
	 * Tool for framework properties.
	 *
	 * @param propUtil setting
	 */
	public void setPropertiesUtil(PropertiesUtil propUtil) {
		propertiesUtil = propUtil;
	}

	/**
	 * Implemented in case initialisation failed and reported thru {@link #beforeFirstRecord()}.
	 */
	@Override
	public ValidationDescription validate(PseudonimizationRecordContext pc) {
		return null;
	}

	/**
	 * In case the initialization is done thru a
	 * {@linkplain PseudonimizationRecordContextValidator}, than that factory is
	 * simply reused.
	 */
	@Override
	public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
		descrFactory = factory;
	}

	@Override
	public ValidationDescription beforeFirstRecord() {
		if (initializeOnFirstRecordEnabled) {
			initializeRegister();
			// check signer here, as we have no records yet
			ValidationDescription error = plainTextResource ? null : validateSigner(signer, descrFactory,
					resourceTitle);
			if (error != null) {
				return error;
			}
			// fall thru to local content validation
		} else {
			LOGGER.debug("Not initializing resource");
		}
		// other plain post-initialization validations
		String headerVersion = managedResource.getVersion();
		if (headerVersion == null) {
			return descrFactory.create(initFailureCode, null, initFailureMsg, initFailureReason, "",
					initFailureFatal, null);
		}
		if (managedResource.getInvalidAfter().isBefore(LocalDateTime.now())) {
			return descrFactory.create(outOfDateCode, null,
					outOfDateMsg, DateTimeFormatter.ofPattern("dd-MM-yyyy")
							.format(managedResource.getInvalidAfter()),
							"", outOfDateFatal, null);
		}
		return null;
	}

	/**
	 * Stub for actual implementation in the implementing class.
	 *
	 * @return null or validation description wrapped in factory
	 */
	protected ValidationDescription validateSigner(Certificate signer,
			ValidationDescriptionFactory descrFactory, String resourceTitle) {
		return null;
	}

	@Override
	public ValidationDescription afterLastRecord() {
		return null;
	}

	/**
	 * Setting, true by default.
	 *
	 * @param initializeOnFirstRecordEnabled true for instant activation load and validation
	 */
	public void setInitializeOnFirstRecordEnabled(boolean initializeOnFirstRecordEnabled) {
		this.initializeOnFirstRecordEnabled = initializeOnFirstRecordEnabled;
	}

	/**
	 * Setting. Management of communication credentials is the {@link HttpProxyClient}'s responsibility.
	 *
	 * @param httpProxyClient the client
	 */
	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	/**
	 * Set out of date message to suit case.
	 *
	 * @param outOfDateMsg message reported for expired content
	 */
	public void setOutOfDateMsg(String outOfDateMsg) {
		this.outOfDateMsg = outOfDateMsg;
	}

	/**
	 * Set failure code to suit case.
	 *
	 * @param initFailureCode configured code with description
	 */
	public void setInitFailureCode(int initFailureCode) {
		this.initFailureCode = initFailureCode;
	}

	/**
	 * Set failure message to suit case.
	 *
	 * @param initFailureMsg
	 */
	public void setInitFailureMsg(String initFailureMsg) {
		this.initFailureMsg = initFailureMsg;
	}

	/**
	 * Set failure reason to suit case.
	 *
	 * @param initFailureReason
	 */
	public void setInitFailureReason(String initFailureReason) {
		this.initFailureReason = initFailureReason;
	}

	/**
	 * Set failure fatality to suit case.
	 *
	 * @param initFailureFatal
	 */
	public void setInitFailureFatal(boolean initFailureFatal) {
		this.initFailureFatal = initFailureFatal;
	}

	/**
	 * Set out of date code to suit case.
	 *
	 * @param outOfDateCode configured code with description
	 */
	public void setOutOfDateCode(int outOfDateCode) {
		this.outOfDateCode = outOfDateCode;
	}

	/**
	 * Set out of date fatality to suit case.
	 *
	 * @param outOfDateFatal
	 */
	public void setOutOfDateFatal(boolean outOfDateFatal) {
		this.outOfDateFatal = outOfDateFatal;
	}

	@Override
	public void notifyNewProperties(Properties properties) {
		LOGGER.debug("Grabbing p12");
		String keyStoreFilePath = properties.getProperty(P12_FILE_PROPERTY);
		setKeyStoreFilePath(keyStoreFilePath);
		String keyStorePassword = properties.getProperty(P12_PASSWORD_PROPERTY);
		setKeyStorePassword(keyStorePassword);
	}

	public void setKeyStoreFilePath(String keyStoreFilePath) {
		this.keyStoreFilePath = keyStoreFilePath;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setCacheAgeThresholdInMinutes(long cacheAgeThresholdInMinutes) {
		this.cacheAgeThresholdInMinutes = cacheAgeThresholdInMinutes;
	}

	/**
	 * Bind to a {@link PVMRunnerContextConfigurer} for dynamic properties.
	 *
	 * @param contextConfigurer
	 */
	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		if (contextConfigurer != null
				&& this.contextConfigurer != contextConfigurer) {
			LOGGER.debug("Binding to {} for property changes", contextConfigurer);
			contextConfigurer.bindPropertyChangeListener(this);
		}
		this.contextConfigurer = contextConfigurer;
	}

	/**
	 * Set title of resource managed by this manager for error reporting and cache file names.
	 *
	 * @param resourceTitle
	 */
	public void setResourceTitle(String resourceTitle) {
		this.resourceTitle = resourceTitle;
	}

	/**
	 * In combination with {@link #resourceTitle} required to implement a managed resource
	 * in the first place.
	 *
	 * @param managedResource
	 */
	public void setManagedResource(SyriRaServerResource managedResource) {
		this.managedResource = managedResource;
	}

	/**
	 * Overrides the default of {@code true}; when enabled the resource is initialized
	 * and verified through {@link #initializeRegister()} on {@link #validate(File)}.
	 *
	 * @param initializeOnFileEnabled
	 */
	public void setInitializeOnFileEnabled(boolean initializeOnFileEnabled) {
		this.initializeOnFileEnabled = initializeOnFileEnabled;
	}

	@Override
	public String validate(File file) throws IOException, TechErrorException {
		if (initializeOnFileEnabled) {
			initializeRegister();
			if (initFailure != null) {
				return initFailure;
			}
			return plainTextResource ? null : validateSigner(signer, file, resourceTitle);
		}
		LOGGER.debug("Not initializing resource");
		return null;
	}

	protected String validateSigner(Certificate signer, File file, String resourceTitle) {
		// the "stub"
		return null;
	}

	@Override
	public String addContribution(Map<String, Object> reportContext) {
		String key = StringUtils.defaultIfBlank(resourceTitle, "resource");
		// consistent shape of resource names
		key = key.replaceAll("[^a-zA-Z0-9]+", "_") + "Manager";
		HashMap<String, Object> map = new HashMap<>();
		if (managedResource != null) {
			putIfNotNull(map, "resource", managedResource);
			putIfNotNull(map, "version", managedResource.getVersion());
			putIfNotNull(map, "info", managedResource.getInformationString());
			putIfNotNull(map, "invalidAfter", managedResource.getInvalidAfter());
		}
		putIfNotNull(map, "self", this);
		putIfNotNull(map, "signer", getSigner());
		putIfNotNull(map, "signerInfo", getSignerInfo());
		reportContext.put(key, map);
		return key;
	}

	Map<String, Object> putIfNotNull(Map<String, Object> m, String key, Object value) {
		if (value != null) {
			m.put(key, value);
		}
		return m;
	}
}

package nl.dorvolio.syrira.pvm.service.certificate;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Uses the existing certificate classes to generate a certificate
 *
 */
public class CertificateServiceImpl implements CertificateService, InitializingBean {
	/**
	 * Formatted with a 1-based model number, e.g. 1 gives "certificate.routespecific.field.1";
	 * ".label", ".validator.2.type" etc. are appended to it.
	 */
	private static final String PREFIX_ROUTE_SPECIFIC_FIELD = "certificate.routespecific.field.%d";
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateServiceImpl.class);

	/**
	 * Fixed fields supported in the request form.
	 */
	private List<Model> fixedModels = new ArrayList<>();
	/**
	 * route specific fields read from the pvm properties file
	 */
	private List<Model> routeSpecificModels;

	/**
	 * Upper bound on route specific fields read from pvm.properties; numbers above it are ignored
	 * even when configured.
	 */
	private int maxRouteSpecificModels = 2;

	private Map<CertificateType, String> p12FilenamePrefixes = new HashMap<>();

	private PropertiesUtil propertiesUtil;
	private PasswordDecryptingPropertyPlaceholderConfigurer propertyPlaceholderConfigurer;
	private PVMRunnerContextConfigurer pvmRunnerContextConfigurer;
	private PropertiesLoader propertiesLoader;
	private CertificateSupport certificateSupport;
	private CertificateType certificateType;

	/**
	 * Loads route specific models once after injection, so propertiesUtil must be set by then;
	 * later edits to pvm.properties are not picked up.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		routeSpecificModels = getRouteSpecificModels();
	}

	/**
	 * Builds a new list on each call, fixed models first; routeSpecificModels is null until
	 * afterPropertiesSet has run.
	 */
	@Override
	public List<Model> getModels() {
		List<Model> models = new ArrayList<>();
		models.addAll(fixedModels);
		models.addAll(routeSpecificModels);
		return models;
	}

	@Override
	public KeyPair generateKeyPair() throws TechErrorException {
		try {
			return certificateSupport.generateKeyPair();
		} catch (CertificateSupportException e) {
			throw new TechErrorException(e.getMessage(), e);
		}
	}

	@Override
	public String generatePassword() {
		return certificateSupport.generatePassword();
	}

	@Override
	public Properties requestActivationcode(final ActivationcodeRequest acr) {
		// A null result from certificateSupport becomes an empty Properties, so callers never get
		// null.
		return Objects.requireNonNullElse(this.certificateSupport.requestActivationcode(acr), new Properties());
	}

	/**
	 * Read the route specific models from the pvm properties file
	 * 
	 * @return list of route specific models
	 * @throws TechErrorException {@link TechErrorException}
	 */
	private List<Model> getRouteSpecificModels() throws TechErrorException {
		Properties properties = propertiesUtil.loadProperties(PropertiesUtil.PVM_PROPERTIES);
		// A missing file yields no route specific fields rather than an error.
		if (properties == null) {
			LOGGER.warn("Could not find properties file: {}", PropertiesUtil.PVM_PROPERTIES);
			return Collections.emptyList();
		}

		List<Model> result = new ArrayList<>();
		// Numbering starts at 1 and stops at the first gap: with fields 1 and 3 configured, only
		// field 1 is read.
		for (int modelNumber = 1; modelNumber <= maxRouteSpecificModels; modelNumber++) {
			Model model = createModel(properties, modelNumber);
			if (model == null) {
				break;
			}
			result.add(model);
		}
		return result;
	}

	/**
	 * Create a model based on properties. A model looks like a route specific form
	 * field, placeholder etc. In addition it has one or more validators which are
	 * used to determine the validity of the information entered in the form field.
	 * 
	 * @param properties  pvm.properties
	 * @param modelNumber model number
	 * @return new model, or null if no label is configured for this number
	 * @throws TechErrorException {@link TechErrorException}
	 */
	private Model createModel(Properties properties, int modelNumber) throws TechErrorException {
		String prefix = String.format(PREFIX_ROUTE_SPECIFIC_FIELD, modelNumber);
		// Only the label decides whether the field exists; placeholder, tooltip, columns and field
		// may be absent and stay null.
		if (!properties.containsKey(prefix + ".label")) {
			return null;
		}
		Model model = new Model();
		model.setType(ModelType.ROUTE_SPECIFIC);
		model.setLabelText(properties.getProperty(prefix + ".label"));
		model.setPlaceholder(properties.getProperty(prefix + ".placeholder"));
		model.setTooltip(properties.getProperty(prefix + ".tooltip"));
		String columns = properties.getProperty(prefix + ".columns");
		if (columns != null) {
			// A non-numeric value throws NumberFormatException, which is not wrapped in
			// TechErrorException.
			model.setColumns(Integer.parseInt(columns));
		}
		model.setFieldName(properties.getProperty(prefix + ".field"));
		// No upper bound on validators; reading stops at the first number without a ".type".
		for (int count = 1; true; count++) {
			TextValidator validator = createValidator(properties, prefix, count);
			if (validator == null) {
				break;
			}
			model.addValidator(validator);
		}
		return model;
	}

	/**
	 * Create a TextValidator based on properties.
	 * 
	 * <pre>
	 * type      validator class name
	 * parameter validator parameter
	 * error     error message
	 * </pre>
	 * 
	 * @param properties      application properties
	 * @param prefix          model property prefix
	 * @param validatorNumber validator number
	 * @return TextValidator based on properties, or null if no type is configured
	 * @throws TechErrorException {@link TechErrorException}
	 */
	private TextValidator createValidator(Properties properties, String prefix, int validatorNumber)
			throws TechErrorException {
		final String validatorPrefix = String.format("%s.validator.%d", prefix, validatorNumber);
		final String classname = properties.getProperty(validatorPrefix + ".type");
		if (classname == null) {
			return null;
		}
		TextValidator validator;
		try {
			// The class needs a no-argument constructor; the cast is inside the try, so a class
			// that is not a TextValidator is also reported as "Could not instantiate".
			validator = (TextValidator) Class.forName(classname).getDeclaredConstructor().newInstance();
		} catch (Exception exception) {
			throw new TechErrorException("Could not instantiate validator: " + classname, exception);
		}
		validator.setParameter(properties.getProperty(validatorPrefix + ".parameter"));
		final String errorMessage = properties.getProperty(validatorPrefix + ".error");
		// A configured type without ".error" fails the whole model load, while ".parameter" may be
		// absent.
		if (errorMessage == null) {
			throw new TechErrorException("No error message supplied for custom validator: " + validatorPrefix);
		}
		validator.setErrorMessage(errorMessage);
		return validator;
	}

	/**
	 * Check for write permission to user.properties. Issue a write. On failure
	 * throw IOException.
	 * 
	 * @return key of the written verifier property
	 * @throws IOException
	 */
	protected String verifierForUserPropertiesWriteCheck() throws IOException {
		// Runs before any certificate work so an unwritable user.properties fails early; every
		// failure, including runtime ones, becomes IOException.
		try {
			final long r = 1391949508509696L;
			// The sum stays positive because an int hash code is far smaller than the constant, so
			// the hex part has no minus sign; the hash code makes the key differ per instance.
			final String key = "pvm.writeCheckCanary.0x" + Long.toString(r + this.hashCode(), 16);
			final Properties encryptedProperties = propertiesUtil.loadUserProperties(null);
			encryptedProperties.setProperty(key, LocalDateTime.now().toString());
			propertiesUtil.saveUserProperties(encryptedProperties);
			return key;
		} catch (final Exception e) {
			throw new IOException("Could not write user.properties", e);
		}
	}


	/**
	 * Set and save the new p12 file location and encrypted password.
	 * 
	 * @param verifier
	 * @param p12File
	 * @param p12Password
	 * @throws IOException eg. if user.properties not writable
	 */
	protected void updateUserProperties(String verifier, File p12File, String p12Password) throws IOException {
		Properties encryptedProperties = propertiesUtil.loadUserProperties(null);
		// A missing canary only logs a warning; the new p12 settings are still saved.
		if (!encryptedProperties.containsKey(verifier)) {
			LOGGER.warn("Write check passed giving {} but not available in current properties!", verifier);
		} else {
			LOGGER.debug("Write check passed giving {}={}", verifier, encryptedProperties.getProperty(verifier));
			encryptedProperties.remove(verifier);
		}
		// Canary removal and the new p12 location and password go out in a single save.
		encryptedProperties.setProperty("pvg.p12file", FilenameUtils.normalize(p12File.getAbsolutePath()));
		encryptedProperties.setProperty("pvg.p12password", getEncryptedPassword(p12Password));
		propertiesUtil.saveUserProperties(encryptedProperties);
		// Listeners are notified only after the save.
		pvmRunnerContextConfigurer.notifyPropertyChangeListeners(propertiesLoader.getUserProperties());
	}

	@Override
	public File generateAndConfigureCertificate(CertificateParameters parameters, KeyPair keyPair, String p12Password)
			throws TechErrorException {

		// Stays non-null while the canary may still be in user.properties, telling finally to
		// remove it.
		String verifier = null;
		try {
			// Write check comes first, so no certificate or keystore file is created when
			// user.properties cannot be written.
			verifier = verifierForUserPropertiesWriteCheck();
			Certificate certificate = certificateSupport.createCertificate(certificateType, keyPair, parameters);
			KeyStore keyStore = certificateSupport.createKeystore(certificate, keyPair.getPrivate(),
					p12Password.toCharArray());
			File p12File = certificateSupport.writeKeystore(keyStore, p12Password.toCharArray(),
					FileUtils.getFile(propertiesUtil.getAppDataDir()), p12FilenamePrefixes.get(certificateType));
			updateUserProperties(verifier, p12File, p12Password);
			verifier = null; // Already removed by updateUserProperties, skip removal in finally.
			return p12File;

		} catch (CertificateSupportException e) {
			// The support exception message is kept as is; other failures get an "Error: " prefix.
			throw new TechErrorException(e.getMessage(), e);
		} catch (IOException | RuntimeException e) {
			throw new TechErrorException("Error: " + e.getMessage(), e);
		} finally {
			removeVerifier(verifier);
		}
	}

	/**
	 * Best effort: failures are only logged, so an exception from the finally block cannot replace
	 * the original one.
	 */
	protected void removeVerifier(String verifier) {
		try {
			if (verifier != null) {
				final Properties encryptedProperties = propertiesUtil.loadUserProperties(null);
				encryptedProperties.remove(verifier);
				propertiesUtil.saveUserProperties(encryptedProperties);
			}
		} catch (Exception e) {
			LOGGER.warn("Failed to remove verifier {}: {}", verifier, e.getMessage());
		}
	}

	/**
	 * Encrypt the password and return the correct property.
	 * 
	 * @param p12Password password that must be encrypted in user.properties
	 * @return encrypted formatted password
	 */
	private String getEncryptedPassword(String p12Password) {
		// The stored value is "encrypted:" followed by the text produced by the placeholder
		// configurer's crypto.
		return PasswordDecryptingPropertyPlaceholderConfigurer.ENCRYPTED_PREFIX + propertyPlaceholderConfigurer.getCrypto().encrypt(p12Password);
	}

	@Override
	public CertificateType getCertificateType() {
		return certificateType;
	}

	/**
	 * Depends on certificateType, so setCertificateType must have been called first.
	 */
	public boolean isReady() {
		return certificateSupport.isReady(certificateType);
	}

	@Override
	public boolean isActivationcodeRequestEnabled() {
		return certificateSupport.isActivationcodeRequestEnabled();
	}

	@Override
	public void addListener(final PendingRequestProgress listener) {
		this.certificateSupport.configureListener(listener);
	}

	public void setFixedModels(List<Model> models) {
		fixedModels = models;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setPropertyPlaceholderConfigurer(PasswordDecryptingPropertyPlaceholderConfigurer propertyPlaceholderConfigurer) {
		this.propertyPlaceholderConfigurer = propertyPlaceholderConfigurer;
	}

	public void setPvmRunnerContextConfigurer(PVMRunnerContextConfigurer pvmRunnerContextConfigurer) {
		this.pvmRunnerContextConfigurer = pvmRunnerContextConfigurer;
	}

	public void setPropertiesLoader(PropertiesLoader propertiesLoader) {
		this.propertiesLoader = propertiesLoader;
	}

	public void setMaxRouteSpecificModels(int maxRouteSpecificModels) {
		this.maxRouteSpecificModels = maxRouteSpecificModels;
	}

	public void setCertificateSupport(CertificateSupport certificateSupport) {
		this.certificateSupport = certificateSupport;
	}

	@Override
	public void setCertificateType(CertificateType certificateType) {
		this.certificateType = certificateType;
	}

	public void setP12FilenamePrefixes(Map<CertificateType, String> p12FilenamePrefixes) {
		this.p12FilenamePrefixes = p12FilenamePrefixes;
	}

}

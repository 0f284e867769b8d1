/*
 * Builds the Properties that prefill a certificate request: translated placeholder values for each
 * mapped field, a generated password, the country and the self-signed flag. When the keystore
 * holds a certificate inside its renewal window from an issuer the regex does not exclude, that
 * certificate's subject details replace the placeholders. If the service allows it, an activation
 * code is then requested on a background thread and awaited up to a timeout. Failures during this
 * preparation are logged, and the placeholder values are still returned. The with methods change
 * the window, the issuer pattern and the timeout, and return this for chaining.
 */
package nl.dorvolio.syrira.pvm;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.dorvolio.syrira.pvm.gui.swing.settings.CertificateInputValues;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.certificate.CertificateParameterProperties;
import nl.syrira.core.certificate.CertificateType;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.syrira.core.util.DaemonThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SampleCertificatePropertiesFactory extends AbstractCertificateRenewalHelper {
	
	/**
	 * Set to true in the result only when an activation code was obtained automatically.
	 */
	public static final String AUTOMATIC_ACTIVATION_CODE_KEY = "pvm.internal.acrSuccess";

	private static final Logger LOGGER = LoggerFactory.getLogger(SampleCertificatePropertiesFactory.class);

	private final ITranslator translator;

	private final Map<ModelType, String> typeToProperty;

	private int renewalPeriodInDays = 185;

	/**
	 * Issuers whose CN matches are never renewed here; a blank value turns the check off.
	 */
	private String forbiddenIssuersRegEx = "(?i).*vecozo.*";

	private long timeoutInMillis = 4500;

	SampleCertificatePropertiesFactory(Map<ModelType, String> typeToProperty, final CertificateService certificateService, final PropertiesUtil propertiesUtil, final ITranslator translator) {
		super(propertiesUtil, certificateService);
		this.translator = translator;
		this.typeToProperty = typeToProperty;
	}

	/**
	 * The sample is always built first, so renewal values only overwrite its keys; a
	 * RuntimeException stops the filling part-way and keeps whatever was already set.
	 */
	Properties create() {
		Optional<CertificateInfo> existingCertificateInfo = getExistingCertificateIfAvailable();
		Properties props = canonicalSample(typeToProperty, getCertificateService(), translator);
		if (existingCertificateInfo.isPresent() && eligibleForRenewal(existingCertificateInfo.get())) {
			try {
				prepareForRenewal(props, existingCertificateInfo.get());
				if (eligibleForRenewal(existingCertificateInfo.get()) && getCertificateService().isActivationcodeRequestEnabled()) {
					addActivationCode(props);
				}
			} catch (RuntimeException e) {
				LOGGER.error("Error while preparing for renewal, going ahead with placeholder values", e);
			}
		}
		return props;
	}

	private void addActivationCode(Properties props) {
		// Runs the request on a daemon thread so that the wait for it can be bounded by
		// timeoutInMillis.
		try (ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory())) {
			ActivationcodeRequest acr = new ActivationcodeRequest("", loadKeystore(), null);
			Future<Properties> response = executor.submit(() -> getCertificateService().requestActivationcode(acr));
			// Only a response whose success property parses as true is used; after the first get
			// returns, the later get calls return the same completed result.
			if (Boolean.parseBoolean(response.get(timeoutInMillis, TimeUnit.MILLISECONDS).getProperty("success", Boolean.FALSE.toString()))) {
				setPropertyIfValueNotNull(props, "activationcode", response.get().getProperty("ac"));
				// An obtained code means a request that is not self-signed, with a fresh password
				// replacing the one set earlier.
				props.setProperty("selfsigned", Boolean.FALSE.toString());
				setPropertyIfValueNotNull(props, "password", getCertificateService().generatePassword());
				props.setProperty(AUTOMATIC_ACTIVATION_CODE_KEY, Boolean.TRUE.toString());
			} else {
				String errorCode = response.get(1,TimeUnit.SECONDS).getProperty("errorCode", "n/a");
				String errorMessage = response.get(1,TimeUnit.SECONDS).getProperty("errorMessage", "[n/a]");
				LOGGER.warn("Could not get a/c[{}]: {}", errorCode, errorMessage);
			}
		} catch (TimeoutException | ExecutionException | IOException e) {
			LOGGER.warn("Could not obtain a/c due to [{}]: {}", e.getClass().getSimpleName(), e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void prepareForRenewal(Properties props, CertificateInfo certificateInfo) {
		// Copies the subject details of the existing certificate; null values are skipped, so
		// their placeholders stay.
		CertificateInputValues inputValues = new CertificateInputValues(certificateInfo);
		setPropertyIfValueNotNull(props, "name", inputValues.getName());
		setPropertyIfValueNotNull(props, "address", inputValues.getAddress());
		setPropertyIfValueNotNull(props, "city", inputValues.getCity());
		setPropertyIfValueNotNull(props, "email", inputValues.getEmail());
		setPropertyIfValueNotNull(props, "postalcode", inputValues.getPostalCode());
		setPropertyIfValueNotNull(props, "country", inputValues.getCountry());
		setPropertyIfValueNotNull(props, "password", getCertificateService().generatePassword());
	}

	private void setPropertyIfValueNotNull(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	/**
	 * Uses a default window of 185 days, far wider than the command-line trigger's 35.
	 */
	private boolean eligibleForRenewal(final CertificateInfo info) {
		if (StringUtils.isNoneBlank(forbiddenIssuersRegEx) && info.getIssuerCN().matches(forbiddenIssuersRegEx)) {
			return false;
		}
		return validNowButAboutToExpire(info, renewalPeriodInDays);
	}

	/**
	 * Each mapped property gets the translated placeholder for its type, and each ROUTE_SPECIFIC
	 * model gets its own translated placeholder under a key derived from its field name; without a
	 * translator, all of these values are empty strings.
	 */
	private Properties canonicalSample(final Map<ModelType, String> typeToProperty, final CertificateService certificateService, final ITranslator translator) {
		Properties properties = new Properties();
		for (Map.Entry<ModelType, String> entry : typeToProperty.entrySet()) {
			properties.setProperty(entry.getValue(), sampleValue(entry.getKey()));
		}
		properties.setProperty("password", certificateService.generatePassword());
		properties.setProperty("country", "NL");
		for (Model model : certificateService.getModels()) {
			if (model.getType() == ModelType.ROUTE_SPECIFIC) {
				String key = CertificateParameterProperties.toPropertyKey(model.getFieldName());
				properties.setProperty(key, translator == null ? "" : translator.getText(model.getPlaceholder()));
			}
		}
		properties.setProperty("selfsigned", String.valueOf(certificateService.getCertificateType() == CertificateType.SELFSIGNED));
		return properties;
	}

	/**
	 * When no model has this type, a null key is passed, with an empty string as the fallback
	 * text.
	 */
	private String sampleValue(final ModelType type) {
		List<Model> models = getCertificateService().getModels();
		Model model = CommandLineCertificateTool.findModelByType(models, type);
		String placeholderKey = null;
		if (model != null) {
			placeholderKey = model.getPlaceholder();
		}
		return translator == null ? "" : translator.getTextOrDefault(placeholderKey, "");
	}

	public SampleCertificatePropertiesFactory withRenewalPeriod(int days) {
		this.renewalPeriodInDays = days;
		return this;
	}

	public SampleCertificatePropertiesFactory withForbiddenIssuersRegEx(String regex) {
		this.forbiddenIssuersRegEx = regex;
		return this;
	}

	public SampleCertificatePropertiesFactory withTimeoutInMillis(long timeoutInMillis) {
		this.timeoutInMillis = timeoutInMillis;
		return this;
	}

}

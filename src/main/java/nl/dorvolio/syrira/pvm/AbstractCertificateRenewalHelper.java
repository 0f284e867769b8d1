/*
 * Loads the keystore file named in the user properties once and caches it, exposes its certificate
 * as CertificateInfo, and decides whether a certificate lies inside a renewal window. Subclasses
 * reach the keystore only through loadKeystore or getKeystoreCertificateInfo, so the first call
 * does the file work and later calls reuse the cached instance.
 */
package nl.dorvolio.syrira.pvm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.impl.JavaKeystore;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public abstract class AbstractCertificateRenewalHelper {

	/**
	 * Converts the loaded user properties before the keystore path and password are read from
	 * them.
	 */
	private final PasswordDecryptingPropertyPlaceholderConfigurer passwordDecryptingPropertyPlaceholderConfigurer = new PasswordDecryptingPropertyPlaceholderConfigurer(true);

	private final PropertiesUtil propertiesUtil;
	private final CertificateService certificateService;
	/**
	 * Stays null until a load succeeds, so a failed load is tried again on the next call.
	 */
	private Keystore keystore;

	protected AbstractCertificateRenewalHelper(final PropertiesUtil propertiesUtil, final CertificateService certificateService) {
		this.certificateService = certificateService;
		this.propertiesUtil = propertiesUtil;
	}

	/**
	 * Throws FileNotFoundException when no file is configured or the password is blank or still
	 * the prompt marker, and IllegalStateException when init rejects the file and password.
	 */
	protected Keystore loadKeystore() throws IOException {
		if (keystore == null) {
			Properties p = propertiesUtil.loadUserProperties(null);
			passwordDecryptingPropertyPlaceholderConfigurer.convertProperties(p);
			String pvgp12file = p.getProperty("pvg.p12file");
			String pvgp12password = p.getProperty("pvg.p12password");
			if (!PropertiesUtil.isCertificateConfigured(pvgp12file)) {
				throw new FileNotFoundException("No certificate configuration in user.properties");
			}
			if (StringUtils.isBlank(pvgp12password) || "$PROMPT_FOR_P12_PASSWORD".equals(pvgp12password)) {
				throw new FileNotFoundException("No certificate password in user.properties");
			}

			Keystore newKeystore = new JavaKeystore();
			try (FileInputStream keystoreInputStream = new FileInputStream(pvgp12file)) {
				if (newKeystore.init(keystoreInputStream, pvgp12password)) {
					this.keystore = newKeystore;
				} else {
					throw new IllegalStateException("Loading keystore failed");
				}
			}
		}
		return keystore;
	}

	CertificateInfo getKeystoreCertificateInfo() throws IOException {
		return CertificateInfo.of((X509Certificate) loadKeystore().getCertificate());
	}

	protected CertificateService getCertificateService() {
		return certificateService;
	}

	protected PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}

	/**
	 * Catches every exception, including unchecked ones from loading, so any failure gives an
	 * empty Optional.
	 */
	protected Optional<CertificateInfo> getExistingCertificateIfAvailable() {
		try {
			return Optional.of(getKeystoreCertificateInfo());
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * True only when now is between notBefore and notAfter and within the last
	 * withinDaysOfExpiring days; with 35 days, a certificate ending in 20 days gives true and one
	 * ending in 50 days gives false.
	 */
	protected boolean validNowButAboutToExpire(CertificateInfo info, final int withinDaysOfExpiring) {
		LocalDateTime endDate = DateUtils.toLocalDateTime(info.getCertificate().getNotAfter());
		if (LocalDateTime.now().isAfter(endDate)) {
			return false; // already expired
		}
		if (LocalDateTime.now().isBefore(endDate.minusDays(withinDaysOfExpiring))) {
			return false; // still too long to expiry
		}
		if (LocalDateTime.now().isBefore(DateUtils.toLocalDateTime(info.getCertificate().getNotBefore()))) {
			return false; // not active yet now
		}
		return true;
	}

}

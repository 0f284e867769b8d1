package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateNotificationValidatorImpl implements CertificateValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateNotificationValidatorImpl.class);

	private CertificateUtil certificateUtil;

	private ValidationDescription description;
	private boolean fatal;
	private String errorMessage;
	private int code;
	private int periodInSeconds; // Notifications will be shown till this many seconds after the file was last modified.

	@Override
	public ValidationDescription validate(String certificatePath, String password) {
		description = null;
		try {
			KeyStore keyStore = certificateUtil.getKeyStore("PKCS12", certificatePath, password);
			X509Certificate certificate = (X509Certificate) certificateUtil.getSingleCertificate(keyStore);

			// If the certificate is self-signed or made by Zorg+TTP we should add a file
			// modification time as well because these are created by this app.
			if (isSelfSigned(certificate) || isPvGCreated(certificate)) {
				long notBeforeMillis = System.currentTimeMillis(); // Fallback, if the certificate has no notBefore.
				if (certificate.getNotBefore() != null) {
					notBeforeMillis = certificate.getNotBefore().getTime();
				}
				if (isCreatedRecently(certificatePath, notBeforeMillis)) {
					description = new ValidationDescription(code, "", errorMessage, "", "", fatal, "");
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Could not determine whether or not a notification must be shown.", e);
		}
		return description;
	}

	/**
	 * Determine if the certificate became valid within the last two days and the file was
	 * modified in the last periodInSeconds.
	 */
	private boolean isCreatedRecently(final String certificatePath, final long notBeforeMillis) {
		final File file = new File(certificatePath);
		final long lastModified = file.lastModified();
		if (lastModified == 0L) {
			return false; // Can't be modified if it doesn't exist.
		}

		LocalDateTime validityStartsBeforeYesterday = LocalDateTime
				.ofInstant(Instant.ofEpochMilli(notBeforeMillis), ZoneId.systemDefault()).plusHours(24 * 2);
		if (LocalDateTime.now().isAfter(validityStartsBeforeYesterday)) {
			LOGGER.debug("Assuming old based on notBefore {}/{}.", notBeforeMillis, validityStartsBeforeYesterday);
			return false;
		}

		LocalDateTime notRecentAnymore = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified),
				ZoneId.systemDefault()).plusSeconds(periodInSeconds);
		return LocalDateTime.now().isBefore(notRecentAnymore);
	}

	private boolean isSelfSigned(X509Certificate certificate) {
		return certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal());
	}

	private boolean isPvGCreated(X509Certificate certificate) {
		String s = certificate.getSubjectX500Principal().toString();
		return s.contains("OU=ZTTP");
	}

	@Override
	public ValidationDescription getValidationError() {
		return description;
	}

	public void setCertificateUtil(CertificateUtil certificateUtil) {
		this.certificateUtil = certificateUtil;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setPeriodInSeconds(int periodInSeconds) {
		this.periodInSeconds = periodInSeconds;
	}
}

package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.syrira.core.certificatechecker.OCSPChecker;
import nl.syrira.core.util.DaemonThreadFactory;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a certificate against revocation using Online Certificate Status Protocol (OCSP).
 * <br>It extends {@link  CertificateSupportedCAValidator}.<br>
 * <p>
 * Failure to get an OCSP response in time is interpreted as a valid certificate.
 *</p>
 */
public class CertificateOnlineStatusValidator extends CertificateSupportedCAValidator {
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateOnlineStatusValidator.class);
	private static final DaemonThreadFactory THREAD_FACTORY = new DaemonThreadFactory();

	private int codeRevoked;
	private String errorMessageRevoked;
	private boolean fatalRevoked;
	private boolean revokedURL = true;
	private OCSPChecker ocspChecker;

	// Result of the last OCSP check, remembered by certificate fingerprint
	private String lastSeenFingerprint = null;
	private boolean revoked = false;
	private boolean enabled = true;

	@Override
	protected ValidationDescription checkValidity(X509Certificate x509, LocalDate dateToday, String certificatePath) {
		if (enabled) {
			if (isWorthChecking(x509) && isRevokedUsingLastSeen(x509)) {
				LOGGER.warn("Certificate ({}) has been revoked.", certificatePath);
				return createValidationDescription(codeRevoked, errorMessageRevoked, fatalRevoked,
						getURL(revokedURL, Objects.toString(errorMessageRevoked, "") + ".link.uri"));
			}
		} else {
			LOGGER.info("Online status check disabled.");
		}
		return null;
	}

	boolean isRevokedUsingLastSeen(X509Certificate x509) {
		String fingerprint = null;
		try {
			fingerprint = CertificateUtil.fingerprintSHA1(x509);
			// Validations may run concurrently.
			synchronized (this) {
				if (fingerprint.equals(lastSeenFingerprint)) {
					return revoked;
				}
			}
		} catch (CertificateEncodingException | NoSuchAlgorithmException e) {
			// no fingerprint, always check online
		}
		return isRevokedWithTimeout(x509, fingerprint);
	}

	/**
	 * Calls the OCSP check with a timeout, currently of 2 seconds
	 *
	 * @param x509 the certificate to check
	 * @param fingerprint the fingerprint under which the result is remembered
	 * @return true only if the certificate is reported revoked within the timeout
	 */
	private boolean isRevokedWithTimeout(final X509Certificate x509, final String fingerprint) {
		ExecutorService exec = Executors.newFixedThreadPool(1, THREAD_FACTORY);
		Future<Boolean> result = exec.submit(() -> isRevokedSettingLastSeen(x509, fingerprint));
		try {
			try {
				return result.get(2, TimeUnit.SECONDS).booleanValue(); // throws the exception if one occurred during the
																						// invocation
			} catch (InterruptedException interruptedException) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException ee) {
				// the check itself failed, report as valid
			} catch (TimeoutException e) {
				LOGGER.debug("No OCSP response within 2s, reporting this certificate as valid.");
			}
		} finally {
			exec.shutdown();
		}
		return false;
	}

	private boolean isRevokedSettingLastSeen(X509Certificate x509, String fingerprint) {
		boolean r = isRevoked(x509);
		synchronized (this) {
			lastSeenFingerprint = fingerprint;
			revoked = r;
		}
		return r;
	}

	private boolean isRevoked(X509Certificate x509) {
		try {
			return !ocspChecker.validate(x509, findTrustAnchors(x509));
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	public void setOcspChecker(OCSPChecker ocspChecker) {
		this.ocspChecker = ocspChecker;
	}

	public void setCodeRevoked(int codeRevoked) {
		this.codeRevoked = codeRevoked;
	}

	public void setErrorMessageRevoked(String errorMessageRevoked) {
		this.errorMessageRevoked = errorMessageRevoked;
	}

	public void setFatalRevoked(boolean fatalRevoked) {
		this.fatalRevoked = fatalRevoked;
	}

	public void setRevokedURL(boolean revokedURL) {
		this.revokedURL = revokedURL;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}

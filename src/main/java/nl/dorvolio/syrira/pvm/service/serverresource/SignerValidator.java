/*
 * Checks a signing certificate, returning null when it passes or a message when it fails, and logs
 * each failure with the certificate details. Checks run in a fixed order and stop at the first
 * failure: presence, date validity, self-signed, trust anchor unless any CA is allowed,
 * revocation, then the optional subject CN and full-info patterns. A certificate that is not X509
 * passes unchecked. Messages for CA and name rejections carry the offending value after a %%
 * separator.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;

import nl.dorvolio.syrira.pvm.service.validator.impl.CertificateOnlineStatusValidator;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerValidator extends CertificateOnlineStatusValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SignerValidator.class);

	private boolean anyCA = false;
	private String commonNameMustMatch;
	private String infoMustMatch;
	private String regexCAFilter = "(?i)^((?!vecozo).)*$"; // Default filter: any that does not contain 'vecozo' (case insens.)
	private boolean mustBeValid = true;
	

	public String validate(Certificate signer, File file) {
		if (signer == null) {
			return errorToReturn(null, "signer.not.found");
		} else {
			// Stays true unless a date failure is tolerated because mustBeValid is off, and it
			// only decides whether revocation is checked.
			boolean valid = true;
			if (signer instanceof X509Certificate x509) {
				// First check validity.
				try {
					x509.checkValidity();
				} catch (CertificateExpiredException | CertificateNotYetValidException e) {
					if (mustBeValid) {
						return errorToReturn(x509, e.getMessage());
					} else {
						valid = false;
					}
				}
				// Create additional info on the certificate.
				CertificateInfo info = new CertificateInfo(x509);
				if (CertificateUtil.checkSelfSigned(x509)) {
					return errorToReturn(x509, "reject.self-signed");
				} else if ((!anyCA) && findTrustAnchors(x509).isEmpty()) {
					// Only reached when anyCA is off, and the issuer CN is appended after the
					// separator.
					return errorToReturn(x509, "unsupported.ca%%"+info.getIssuerCN());
				} else if (valid) {
					// Check the revocation status.
					ValidationDescription error = checkValidity(x509, LocalDate.now(), file.getPath());
					if (error != null) {
						return errorToReturn(x509, error.getErrorMsg());
					}
				} else {
					LOGGER.warn("Not checking revocation for invalid certificate {}", info);
				}
				// Check common name & info.
				if ((commonNameMustMatch != null) && (!info.getSubjectCN().matches(commonNameMustMatch))) {
					// String.matches needs the whole value to match, so a pattern Foo rejects a CN
					// of Foo Ltd.
					return errorToReturn(x509, "mismatch.CN%%"+info.getSubjectCN());
				} else if ((infoMustMatch != null) && (!info.toString().matches(infoMustMatch))) {
					return errorToReturn(x509, "mismatch.info%%"+info);
				}
			}
		}
		return null;
	}

	/**
	 * Logs the certificate details, or null when none is given, and returns the message unchanged
	 * so each check can return in one step.
	 */
	String errorToReturn(X509Certificate x509, String message) {
		LOGGER.info("{}: {}", x509==null?null:new CertificateInfo(x509), message);
		return message;
	}
	
	public void setAnyCA(boolean anyCA) {
		this.anyCA = anyCA;
	}

	public void setCommonNameMustMatch(String commonNameMustMatch) {
		this.commonNameMustMatch = commonNameMustMatch;
	}

	public void setInfoMustMatch(String infoMustMatch) {
		this.infoMustMatch = infoMustMatch;
	}

	public void setMustBeValid(boolean mustBeValid) {
		this.mustBeValid = mustBeValid;
	}
	
	public void setRegexCAFilter(String regexCAFilter) {
		this.regexCAFilter = regexCAFilter;
	}

	@Override
	protected boolean inScope(CACertificate ca) {
		// A null filter puts every CA in scope; otherwise the CA subject CN must fully match the
		// pattern.
		if (regexCAFilter != null) {
			String cn = new CertificateInfo(ca.getCertificate()).getSubjectCN();
			return cn.matches(regexCAFilter);
		}
		return true;
	}

}

/*
 * Replaces the parent's date check with a check that the certificate was signed by a CA from the
 * certificate repository. A certificate is only checked when it is not self-signed, is within its
 * validity period and a repository is set; otherwise null is returned, so an expired certificate
 * passes here. The repository's CA certificates with SENDER scope are tried in turn until one's
 * public key verifies the signature. If none does, the issuer's CN is logged and a validation
 * description is built from the configurable code, message key, fatal flag and optional link.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CACertificateScope;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates that the certificate is signed by a supported CA from the certificate repository.
 */
public class CertificateSupportedCAValidator extends CertificateValidityValidatorImpl
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSupportedCAValidator.class);
	
	protected CertificateRepository certificateRepository;

	private int codeUnsupportedCA = 1083;

	/**
	 * Also the prefix of the link's translation key, e.g. "unsupportedCA" gives
	 * "unsupportedCA.link.uri".
	 */
	private String errorMessageUnsupportedCA = "unsupportedCA";
	private boolean fatalUnsupportedCA = false;
	/**
	 * Off by default, so no link is attached unless it is enabled and the translator has the key.
	 */
	private boolean unsupportedCAURL = false;


	@Override
	protected ValidationDescription checkValidity(X509Certificate x509, LocalDate dateToday, String certificatePath)
	{
		if(isWorthChecking(x509))
		{
			if (isSignedBySupportedCA(x509))
			{
				return null;
			}
			else
			{
				LOGGER.warn("Signer of certificate ({}, {}) is currently not supported.", certificatePath,
					CertificateInfo.of(x509));
				// Objects.toString turns a null message into "", so the link key then becomes just
				// ".link.uri".
				return createValidationDescription(codeUnsupportedCA, errorMessageUnsupportedCA, fatalUnsupportedCA,
					getURL(unsupportedCAURL, Objects.toString(errorMessageUnsupportedCA, "") + ".link.uri"));
			}
		}
		return null;
	}

	private boolean isSignedBySupportedCA(X509Certificate x509)
	{
		Set<TrustAnchor> trustAnchors = findTrustAnchors(x509);
		// findTrustAnchors returns either one anchor or an empty set, so emptiness alone decides
		// support.
		return !trustAnchors.isEmpty();
	}

	protected Set<TrustAnchor> findTrustAnchors(X509Certificate x509)
	{
		// The first matching CA in the repository's order wins, and the rest are not tried.
		for (CACertificate ca : certificateRepository.getCACertificates())
		{
			if (inScope(ca) && isSignedBy(x509, ca.getCertificate()))
			{
				// No name constraints are attached to the anchor, and the returned set is
				// immutable.
				return Set.of(new TrustAnchor(ca.getCertificate(), null));
			}
		}
		// The guard skips extracting the issuer CN when warnings are not logged.
		if (LOGGER.isWarnEnabled())
		{
			LOGGER.warn("Certificate's issuer {} is currently not supported.",
				certificateUtil.getIssuer(x509, "CN"));
		}
		return new HashSet<>();
	}

	protected boolean inScope(CACertificate ca)
	{
		// Only CAs whose scope includes SENDER are candidates.
		return ca.getScope().contains(CACertificateScope.SENDER);
	}

	protected boolean isSignedBy(X509Certificate certificate, X509Certificate signer)
	{
		try
		{
			// verify throws when the key does not match or the signature cannot be checked; every
			// exception is treated as "not signed by this CA".
			certificate.verify(signer.getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	protected boolean isWorthChecking(X509Certificate x509)
	{
		try
		{
			// With no repository set, every certificate is skipped and the validator never reports
			// an error.
			if (CertificateUtil.checkSelfSigned(x509) || certificateRepository == null)
			{
				return false;
			}
			// Compares against the current time; an expired or not-yet-valid certificate returns
			// false here, so no unsupported-CA error is raised for it.
			x509.checkValidity();
			return true;
		}
		catch (CertificateExpiredException | CertificateNotYetValidException e)
		{
			return false;
		}
	}

	public void setCertificateRepository(CertificateRepository certificateRepository)
	{
		this.certificateRepository = certificateRepository;
	}

	public void setCodeUnsupportedCA(int codeUnsupportedCA)
	{
		this.codeUnsupportedCA = codeUnsupportedCA;
	}

	public void setFatalUnsupportedCA(boolean fatalUnsupportedCA)
	{
		this.fatalUnsupportedCA = fatalUnsupportedCA;
	}

	public void setErrorMessageUnsupportedCA(String errorMessageUnsupportedCA)
	{
		this.errorMessageUnsupportedCA = errorMessageUnsupportedCA;
	}

	public void setUnsupportedCAURL(boolean unsupportedCAURL)
	{
		this.unsupportedCAURL = unsupportedCAURL;
	}
}

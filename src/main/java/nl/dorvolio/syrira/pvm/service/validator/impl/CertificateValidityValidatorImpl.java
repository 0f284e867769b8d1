/*
 * Opens the PKCS12 key store at the given path with the password, takes its single certificate and
 * checks that the current time lies within its validity period. Expired and not-yet-valid
 * certificates each map to their own configurable code, message key and fatal flag; only the
 * expired case can carry a link. Any failure while loading the store is logged and yields null, so
 * an unreadable store passes this validator. Subclasses override checkValidity and reuse getURL,
 * createValidationDescription and the placeholder update.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the certificate in a PKCS12 key store is currently valid.
 * 
 */
public class CertificateValidityValidatorImpl implements CertificateValidator
{
	protected static Logger LOGGER = LoggerFactory.getLogger(CertificateValidityValidatorImpl.class);
	
	private int codeExpired;
	private String errorMessageExpired;
	private boolean fatalExpired;
	/**
	 * True by default, unlike the other flags, so an expired certificate gets a link whenever the
	 * translator has one.
	 */
	private boolean expiredURL = true;
	
	private int codeNotYetValid;
	private String errorMessageNotYetValid;
	private boolean fatalNotYetValid;

	protected ITranslator translator;

	protected CertificateUtil certificateUtil;

	private ValidationDescription validationError = null;

	
	@Override
	public ValidationDescription validate(String certificatePath, String password)
	{
		ValidationDescription valDes = null;
		try
		{
			// certificateUtil must be set beforehand; a null util also ends up in the catch below.
			KeyStore keyStore = certificateUtil.getKeyStore("PKCS12", certificatePath, password);
			X509Certificate x509 = (X509Certificate)certificateUtil.getSingleCertificate(keyStore);
			// Taken in the system time zone and used only for translator placeholders; the
			// validity check itself uses the current instant.
			LocalDate dateToday = LocalDate.now(ZoneId.systemDefault());
			
			valDes = checkValidity(x509, dateToday, certificatePath);
		}
		catch (Exception e)
		{
			// Covers a wrong password, a missing file and a non-X509 entry alike: all are logged
			// and the result stays null.
			LOGGER.warn("KeyStore could not be loaded.", e);
		}
		return valDes;
	}

	protected ValidationDescription checkValidity(X509Certificate x509, LocalDate dateToday, String certificatePath)
	{
		try
		{
			x509.checkValidity();
		}
		catch (CertificateExpiredException e)
		{
			// Placeholders are filled before the description is built, so the translated message
			// can show the certificate's dates and path.
			updateTranslatorPlaceholders(x509, dateToday, certificatePath);
	        LOGGER.warn("Certificate(" + certificatePath + ") is expired.", e);
			return createValidationDescription(codeExpired, errorMessageExpired, fatalExpired, getURL(expiredURL));
		}
		catch (CertificateNotYetValidException e)
		{
			updateTranslatorPlaceholders(x509, dateToday, certificatePath);
			LOGGER.warn("Certificate(" + certificatePath + ") is not yet valid.", e);
			// A not-yet-valid certificate never gets a link.
			return createValidationDescription(codeNotYetValid, errorMessageNotYetValid, fatalNotYetValid, null);
		}
		return null;
	}

	protected String getURL(boolean enableURL)
	{
		// Uses the expiration link key for callers that do not pass their own.
		return getURL(enableURL, "certificate.expiration.link.uri");
	}
	
	protected String getURL(boolean enableURL, String uriKey)
	{
		// A link is returned only when a translator is set, has the key and the flag is on; in
		// every other case the result is null.
		if (translator != null && translator.isTranslationAvailable(uriKey) && enableURL)
		{
			return translator.getText(uriKey);
		}
		return null;
	}
	
	@Override
	public ValidationDescription getValidationError()
	{
		return validationError;
	}
	
	protected ValidationDescription createValidationDescription(int code, String errorMsg, boolean fatal, String link)
	{
		String URL = null;
		if (link != null)
		{
			URL = link;
		}
		// The link is passed through unchanged, so a null link stays null.
		return new ValidationDescription(code, "", errorMsg, "", "", fatal, URL);
	}

	protected void updateTranslatorPlaceholders(X509Certificate x509, LocalDate dateToday, String p12Path)
	{
		// Placeholders are only updated when the translator defines "certificate.date.format".
		if(translator != null && translator.isTranslationAvailable("certificate.date.format"))
		{
			certificateUtil.updateTranslatorPlaceholders(x509, dateToday, p12Path);
		}
	}
	
	public void setCertificateUtil(CertificateUtil certificateUtil)
	{
		this.certificateUtil = certificateUtil;
	}

	/**
	 * Codes default to 0 and message keys to null until these setters are called.
	 */
	public void setCodeExpired(int codeExpired)
	{
		this.codeExpired = codeExpired;
	}

	public void setFatalExpired(boolean fatalExpired)
	{
		this.fatalExpired = fatalExpired;
	}

	public void setExpiredURL(boolean expiredURL)
	{
		this.expiredURL = expiredURL;
	}

	public void setCodeNotYetValid(int codeNotYetValid)
	{
		this.codeNotYetValid = codeNotYetValid;
	}

	public void setFatalNotYetValid(boolean fatalNotYetValid)
	{
		this.fatalNotYetValid = fatalNotYetValid;
	}

	public void setErrorMessageExpired(String errorMessageExpired)
	{
		this.errorMessageExpired = errorMessageExpired;
	}

	public void setErrorMessageNotYetValid(String errorMessageNotYetValid)
	{
		this.errorMessageNotYetValid = errorMessageNotYetValid;
	}

	public void setTranslator(ITranslator translator)
	{
		this.translator = translator;
	}
}

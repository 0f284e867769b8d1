/*
 * Checks a password against breach data by its SHA-1 hash. A breached password returns the i18n
 * key, with the severe suffix at 100 or more breaches. Once the same hash has been rejected
 * secretThreshold times it is accepted. A failed lookup throws a TextValidatorException under the
 * same count and is then accepted too. A blank input always passes.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.HttpClientRESTResponseFactory;
import nl.syrira.hibp.PasswordStatus;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HIBPValidator implements TextValidator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HIBPValidator.class);

	/** i18n key */
	private String errorMessage = "settingsdialog.tab.newcertificate.password.hibp";
	/** Used in the i18n key */
	private String severeMessageSuffix = ".severe";
	/**
	 * Counts per hash and is never cleared, so counts last as long as the validator instance.
	 */
	private Map<String, Integer> repeatedFailures = new ConcurrentHashMap<>(); // NOSONAR memory leak
	/**
	 * With 4, attempts one to four see counts 0 to 3 and are rejected; the fifth sees 4 and is
	 * accepted.
	 */
	private int secretThreshold = 4; // number of attempts with the same hash before it is accepted

	private HttpProxyClient httpClientFactory;
	private HttpClientRESTResponseFactory responseFactory;

	@Override
	public String validate(String input) throws TextValidatorException
	{
		if (StringUtils.isBlank(input))
		{
			return null;
		}

		// Stays null when hashing fails, and a null hash always counts as below the threshold, so
		// that case always throws.
		String passwordUppercaseSHA1 = null;
		try
		{
			passwordUppercaseSHA1 = PasswordStatus.stringToSHA1(input);
			var status = getStatus(passwordUppercaseSHA1);
			if (!status.isPowned())
			{
				return null;
			}
			if (belowSecretRetrialThreshold(passwordUppercaseSHA1))
			{
				// For example, 99 breaches give the plain key and 100 give the key plus ".severe".
				return errorMessage + (status.getBreaches() < 100 ? "" : this.severeMessageSuffix);
			}
			else
			{
				LOGGER.info("You must really like this password, letting you go ahead with it.");
				return null;
			}
		}
		catch (Exception cause) // PMD.AvoidCatchingGenericException at this level you can be lenient
		{
			// Lookup failures share the counter with breach rejections, so repeated failures for
			// one password also lead to acceptance.
			if (belowSecretRetrialThreshold(passwordUppercaseSHA1))
			{
				throw new TextValidatorException("HIBP check failed", cause);
			}
			LOGGER.info("Too bad we cannot reach HIBP, letting you use this password anyway");
			return null;
		}
	}

	protected PasswordStatus getStatus(String passwordSHA1)
	{
		return (getRESTResponseFactory() == null)
			? new PasswordStatus(passwordSHA1)
			: new PasswordStatus(passwordSHA1, getRESTResponseFactory().create(passwordSHA1));
	}

	protected HttpClientRESTResponseFactory getRESTResponseFactory()
	{
		// Created once from httpClientFactory; setting a different factory afterwards does not
		// replace it.
		if (responseFactory == null && httpClientFactory != null)
		{
			responseFactory = new HttpClientRESTResponseFactory(httpClientFactory);
		}
		return responseFactory;
	}

	/**
	 * Counts an attempt for the hash and tells whether the earlier attempts were still below the threshold.
	 */
	private boolean belowSecretRetrialThreshold(String passwordSHA1)
	{
		// A threshold of zero or less turns acceptance off, so breached passwords are always
		// rejected.
		if (passwordSHA1 == null || secretThreshold <= 0)
		{
			return true;
		}
		var current = repeatedFailures.getOrDefault(passwordSHA1, 0);
		repeatedFailures.put(passwordSHA1, current + 1);
		return current < secretThreshold;
	}

	@Override
	public void setParameter(String parameter)
	{
	}

	@Override
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setSecretThreshold(int secretThreshold)
	{
		this.secretThreshold = secretThreshold;
	}

	/**
	 * Pick some string that is appended to the <b>i18n key</b> when the number of breaches is 100 or more.
	 */
	public void setSevereMessageSuffix(String severeMessageSuffix)
	{
		this.severeMessageSuffix = severeMessageSuffix;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}
}

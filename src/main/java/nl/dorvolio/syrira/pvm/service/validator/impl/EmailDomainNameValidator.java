package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.NamingException;

import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.core.certificate.CertificateSupport;
import nl.syrira.core.certificate.EmailDomainValidationException;
import nl.syrira.core.certificate.casigned.csr.CSRService;
import nl.syrira.core.util.DaemonThreadFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the domain name of an e-mail address.
 */
public class EmailDomainNameValidator extends AbstractTextValidator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EmailDomainNameValidator.class);

	/**
	 * Daemon threads keep no work alive at JVM exit. The pool is shared by all instances.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(new DaemonThreadFactory());

	/**
	 * Maps each input to its error message (null when valid) and the number of counted
	 * occurrences.
	 */
	private final Map<String, Pair<String, Integer>> results = new ConcurrentHashMap<>();
	private int forceValidAttemptCount = 5; // after this many occurrences a value is accepted, 0 disables this
	private long timeout = 5000;
	private volatile String lastValidatedValue;
	private CSRService csrService;
	private CertificateSupport certificateSupport;
	private boolean remoteCheckingEnabled = false;

	public String validate(String input) throws TextValidatorException, InterruptedException
	{
		// The previous value is read before it is replaced, so calling twice in a row with the
		// same input is not counted.
		var prev = lastValidatedValue;
		lastValidatedValue = input;
		if (isEmpty(input))
		{
			return null;
		}
		// A known input reuses its stored result without a new lookup.
		var r = results.get(input);
		if (r == null)
		{
			r = Pair.of(validate(input, timeout), 0);
		}
		// With the default 5, the fifth counted occurrence is still checked; from the sixth call
		// onward the value is accepted.
		if (forceValidAttemptCount > 0 && r.getRight() >= forceValidAttemptCount)
		{
			return null;
		}
		// A first-seen value that equals the previous input is not stored, so it is looked up
		// again next time.
		if (!input.equals(prev))
		{
			// count an occurrence when the value differs from the previously validated one
			results.put(input, Pair.of(r.getLeft(), r.getValue() + 1));
		}
		return r.getLeft();
	}

	private boolean remoteCheckingAvailable()
	{
		// Once csrService is cleared, remote checking stays off for this instance. Once enabled,
		// the enable check is not repeated.
		if (csrService == null)
		{
			return false;
		}
		if (remoteCheckingEnabled)
		{
			return true;
		}
		if (certificateSupport != null && certificateSupport.isEmailHostCheckEnabled())
		{
			remoteCheckingEnabled = true;
			LOGGER.info("Remote checking available."); // NOSONAR not user data
			return true;
		}
		LOGGER.warn("Remote checking not available!");
		csrService = null;
		return false;
	}

	private String validate(String input, long timeoutMillis) throws TextValidatorException, InterruptedException
	{
		var future = submitTaskToCheckForTimeOut(input);
		try
		{
			return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException e)
		{
			// A NamingException from the lookup is reported as an invalid domain, not as an error.
			if (e.getCause() instanceof NamingException)
			{
				return getErrorMessage();
			}
			throwABetterException(input, e);
			// throwABetterException always throws.
			return null; // we cannot reach this spot
		}
		catch (TimeoutException e)
		{
			// We cannot be sure if the external system will reply.
			// A TimeOut is considered valid.
			future.cancel(true);
			return null;
		}
	}

	void throwABetterException(String input, ExecutionException e)
		throws TextValidatorException, InterruptedException
	{
		// Unwraps the cause. Interrupts and validator errors are rethrown as they are; anything
		// else is wrapped with the input.
		if (e.getCause() instanceof InterruptedException ie)
		{
			throw ie;
		}
		else if (e.getCause() instanceof TextValidatorException tve)
		{
			throw tve;
		}
		throw new EmailDomainValidationException(input, e.getCause());
	}

	private Future<String> submitTaskToCheckForTimeOut(String input)
	{
		return executor.submit(() ->
			{
				if (remoteCheckingAvailable())
				{
					var r = csrService.checkEmailHostname(input);
					// "VALID" passes and an answer starting with "INVALID" is a validation error.
					// Anything else, including null, throws.
					if (!"VALID".equals(r))
					{
						if (r != null && r.startsWith("INVALID"))
						{
							return getErrorMessage();
						}
						else
						{
							// CR and LF become '_' so the reply stays on one line.
							throw new TextValidatorException(("CMT says '" + r + "'").replaceAll("[\\r\\n]", "_"));
						}
					}
				}
				else
				{
					// The return value is ignored; only an exception from the lookup changes the
					// outcome.
					CertificateSupport.lookupMailHosts(emailToHostName(input));
				}
				return null;
			});
	}

	private String emailToHostName(String emailaddress) throws TextValidatorException
	{
		// The hostname is the trimmed part after the first '@'.
		if (emailaddress.matches(".*@.+"))
		{
			// For "a@b@c" this yields "b"; for " x@ host " it yields "host".
			return emailaddress.split("@")[1].trim();
		}
		throw new TextValidatorException("Could not extract hostname from '" + emailaddress + "'");
	}

	/**
	 * After the number of occurrences of a value, the result is always valid.
	 * <p>
	 * The default is 5 occurrences and a value of zero means this is disabled.
	 */
	public void setForceValidAttemptCount(int forceValidAttemptCount)
	{
		this.forceValidAttemptCount = forceValidAttemptCount;
	}

	/**
	 * Timeout in milliseconds.
	 */
	public void setTimeout(long millis)
	{
		this.timeout = millis;
	}

	public void setCsrService(CSRService csrService)
	{
		this.csrService = csrService;
	}

	public void setCertificateSupport(CertificateSupport certificateSupport)
	{
		this.certificateSupport = certificateSupport;
	}
}

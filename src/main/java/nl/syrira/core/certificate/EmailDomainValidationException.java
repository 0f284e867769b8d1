package nl.syrira.core.certificate;

import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;

/**
 * The mail domain of an e-mail address could not be checked.
 */
public class EmailDomainValidationException extends TextValidatorException {

	private static final long serialVersionUID = 1L;

	public EmailDomainValidationException(String input, Throwable cause) {
		super("Could not check the mail domain of '" + input + "'", cause);
	}
}

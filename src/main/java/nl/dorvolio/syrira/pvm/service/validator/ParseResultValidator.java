package nl.dorvolio.syrira.pvm.service.validator;

import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ValidationFatalErrorException;

/**
 * Checks that concern the whole file, run once after the last chunk has been parsed and
 * pseudonymised.
 */
public interface ParseResultValidator {

	/**
	 * Adds the findings to the result.
	 *
	 * @param result the result of this run
	 * @throws ValidationFatalErrorException when the result cannot be checked at all
	 */
	void validate(ParserResult result) throws ValidationFatalErrorException;
}

package nl.dorvolio.syrira.pvm.service.validator;

import nl.dorvolio.syrira.pvm.core.ParserResult;

/**
 * Checks the name of the input file before it is parsed; findings go into the same result as the
 * parse errors.
 */
public interface FileNameValidator {

	/**
	 * Adds a validation description to the result for every rule the name breaks.
	 *
	 * @param result the result of this run
	 * @param fileName the name of the input file, without its folder
	 */
	void checkFileName(ParserResult result, String fileName);
}

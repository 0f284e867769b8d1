package nl.dorvolio.syrira.pvm.service.validator;

/**
 * Checks the text of one input field.
 */
public interface TextValidator {

	/**
	 * @return null (or blank) when the input is valid, else the error message (a translation key)
	 * @throws TextValidatorException when the check itself could not be done
	 * @throws InterruptedException when a check that waits was interrupted
	 */
	String validate(String input) throws TextValidatorException, InterruptedException;

	/**
	 * The validator's setting, for example its regular expression.
	 */
	void setParameter(String parameter);

	void setErrorMessage(String errorMessage);
}

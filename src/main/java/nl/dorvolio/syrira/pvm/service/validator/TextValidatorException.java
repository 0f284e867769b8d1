package nl.dorvolio.syrira.pvm.service.validator;

/**
 * A text check that could not be done.
 */
public class TextValidatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public TextValidatorException(String message) {
		super(message);
	}

	public TextValidatorException(String message, Throwable cause) {
		super(message, cause);
	}
}

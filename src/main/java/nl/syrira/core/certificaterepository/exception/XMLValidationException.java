package nl.syrira.core.certificaterepository.exception;

/**
 * A trusted-certificate list that does not conform to its XML schema.
 */
public class XMLValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}

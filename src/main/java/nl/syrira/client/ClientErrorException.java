package nl.syrira.client;

/**
 * A failure that is reported to the user; the message may be a translation key in brackets.
 */
public class ClientErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientErrorException(String message) {
		super(message);
	}

	public ClientErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}

package nl.syrira.core.certificaterepository.service;

/**
 * The OTIS service answered, but not with a trusted-certificate list (an HTTP error status or an
 * empty answer).
 */
public class TTPInformationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TTPInformationException(String message) {
		super(message);
	}
}

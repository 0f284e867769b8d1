package nl.syrira.core.certificate;

/**
 * A certificate, key pair or keystore could not be made.
 */
public class CertificateSupportException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateSupportException(String message) {
		super(message);
	}

	public CertificateSupportException(String message, Throwable cause) {
		super(message, cause);
	}
}

package nl.syrira.core.certificate.casigned;

/**
 * Follows a certificate request at the certificate authority.
 */
public interface PendingRequestProgress {

	/**
	 * @param attempts how many times the certificate will be asked for at most
	 * @param current  0 when the request was sent, then the number of the current attempt
	 */
	void notify(int attempts, int current);
}

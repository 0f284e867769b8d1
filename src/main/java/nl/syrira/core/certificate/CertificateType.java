package nl.syrira.core.certificate;

/**
 * How the user's certificate is made: signed by its own key, or by the certificate authority.
 */
public enum CertificateType {
	SELFSIGNED, CASIGNED
}

/*
 * Decodes the DER bytes of a list entry into an X509Certificate with the JDK's X.509 certificate
 * factory. parse passes null through and throws the checked CertificateException, which
 * checkCertificates relies on. toX509 wraps that exception in IllegalStateException for the
 * getCertificate methods of the model beans.
 */
package nl.syrira.core.certificaterepository.model;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Turns the DER bytes of a list entry into a certificate.
 */
final class Certificates {

	private Certificates() {
	}

	static X509Certificate parse(byte[] encoded) throws CertificateException {
		if (encoded == null) {
			return null;
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	static X509Certificate toX509(byte[] encoded) {
		try {
			return parse(encoded);
		} catch (CertificateException e) {
			throw new IllegalStateException("Not a certificate in the trusted list: " + e.getMessage(), e);
		}
	}
}

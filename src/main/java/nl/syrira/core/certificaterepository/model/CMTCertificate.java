package nl.syrira.core.certificaterepository.model;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The certificate of the destination (CMT) in the trusted list. Two instances are equal when they
 * hold the same certificate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CMTCertificate {

	@XmlElement(name = "certificate", required = true)
	private byte[] encoded;

	/**
	 * The certificate, or null when this entry holds none.
	 *
	 * @throws IllegalStateException when the stored bytes are not a certificate (lists are checked
	 *         before they are kept, see TTPInformationXml.checkCertificates)
	 */
	public X509Certificate getCertificate() {
		return Certificates.toX509(encoded);
	}

	byte[] encoded() {
		return encoded;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CMTCertificate other && Arrays.equals(encoded, other.encoded);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}

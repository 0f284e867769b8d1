package nl.syrira.core.certificaterepository.model;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A CA certificate in the trusted list with what it is trusted for. Two instances are equal when
 * they hold the same certificate and the same scopes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CACertificate {

	@XmlElement(name = "scope", required = true)
	private List<CACertificateScope> scope = new ArrayList<>();

	@XmlElement(name = "certificate", required = true)
	private byte[] encoded;

	/**
	 * The certificate, or null when this entry holds none.
	 *
	 * @throws IllegalStateException when the stored bytes are not a certificate
	 */
	public X509Certificate getCertificate() {
		return Certificates.toX509(encoded);
	}

	public Collection<CACertificateScope> getScope() {
		return scope;
	}

	byte[] encoded() {
		return encoded;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CACertificate other && Arrays.equals(encoded, other.encoded)
				&& scopes(scope).equals(scopes(other.scope));
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(encoded) + scopes(scope).hashCode();
	}

	private static EnumSet<CACertificateScope> scopes(List<CACertificateScope> list) {
		return list.isEmpty() ? EnumSet.noneOf(CACertificateScope.class) : EnumSet.copyOf(list);
	}
}

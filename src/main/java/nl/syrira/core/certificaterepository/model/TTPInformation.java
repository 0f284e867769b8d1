package nl.syrira.core.certificaterepository.model;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The trusted-certificate list that OTIS serves: the destination (CMT) certificate, the CA
 * certificates with their scope, and the pseudonym methods that each destination supports. Equal
 * by value.
 */
@XmlRootElement(name = "ttpInformation")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "cmtCertificate", "caCertificates", "destinations" })
public class TTPInformation {

	/** The XML namespace of the list. */
	public static final String NAMESPACE = "urn:syrira:ttp-information:1";

	@XmlElement(name = "cmtCertificate", required = true)
	private CMTCertificate cmtCertificate;

	@XmlElement(name = "caCertificate")
	private List<CACertificate> caCertificates = new ArrayList<>();

	@XmlElement(name = "destination")
	private List<DestinationMethods> destinations = new ArrayList<>();

	public CMTCertificate getCmtCertificate() {
		return cmtCertificate;
	}

	public void setCmtCertificate(CMTCertificate cmtCertificate) {
		this.cmtCertificate = cmtCertificate;
	}

	public List<CACertificate> getCaCertificates() {
		return caCertificates;
	}

	public void setCaCertificates(List<CACertificate> caCertificates) {
		this.caCertificates = caCertificates;
	}

	public List<DestinationMethods> getDestinations() {
		return destinations;
	}

	/**
	 * Parses every certificate of the list.
	 *
	 * @throws CertificateException for the first entry that is not a certificate
	 */
	public void checkCertificates() throws CertificateException {
		if (cmtCertificate != null) {
			Certificates.parse(cmtCertificate.encoded());
		}
		for (CACertificate ca : caCertificates) {
			Certificates.parse(ca.encoded());
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TTPInformation other && Objects.equals(cmtCertificate, other.cmtCertificate)
				&& Objects.equals(caCertificates, other.caCertificates)
				&& Objects.equals(destinations, other.destinations);
	}

	@Override
	public int hashCode() {
		return Objects.hash(cmtCertificate, caCertificates, destinations);
	}
}

package nl.syrira.core.certificaterepository;

import java.util.Collection;
import java.util.List;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;

/**
 * The trusted-certificate list in use: the active list of the certificate cache, or the list
 * shipped with the program while no active list is set.
 */
public interface CertificateRepository {

	List<CACertificate> getCACertificates();

	CMTCertificate getCMTCertificate();

	/**
	 * The pseudonym methods ("SHA", "SYRIRA") that the destination accepts; empty for a destination
	 * that the list does not name.
	 */
	Collection<String> getSupportedMethods(String destinationName);

	void setTTPInformation(TTPInformation ttpInformation);

	/**
	 * The list shipped with the program; may be null when it could not be loaded.
	 */
	void setShippedTTPInformation(TTPInformation shippedTTPInformation);
}

/*
 * Holds two trusted-certificate lists in volatile fields and answers every query from the set
 * list, or from the shipped list while no list is set. With neither list it returns empty results,
 * or null for the CMT certificate.
 */
package nl.syrira.core.certificaterepository;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.DestinationMethods;
import nl.syrira.core.certificaterepository.model.TTPInformation;

/**
 * Holds the list set by OtisCheck (or the Trusted tab) in memory.
 */
public class CertificateRepositoryImpl implements CertificateRepository {

	private volatile TTPInformation ttpInformation;
	private volatile TTPInformation shippedTTPInformation;

	@Override
	public List<CACertificate> getCACertificates() {
		TTPInformation current = current();
		return current == null ? List.of() : current.getCaCertificates();
	}

	@Override
	public CMTCertificate getCMTCertificate() {
		TTPInformation current = current();
		return current == null ? null : current.getCmtCertificate();
	}

	@Override
	public Collection<String> getSupportedMethods(String destinationName) {
		// The TreeSet sorts the methods and merges duplicates: two entries named X with SHA and
		// with SHA and SYRIRA give SHA and SYRIRA once each.
		Set<String> methods = new TreeSet<>();
		TTPInformation current = current();
		if (current != null) {
			for (DestinationMethods destination : current.getDestinations()) {
				if (destination.getName().equals(destinationName)) {
					methods.addAll(destination.getMethods());
				}
			}
		}
		return methods;
	}

	@Override
	public void setTTPInformation(TTPInformation ttpInformation) {
		this.ttpInformation = ttpInformation;
	}

	@Override
	public void setShippedTTPInformation(TTPInformation shippedTTPInformation) {
		this.shippedTTPInformation = shippedTTPInformation;
	}

	/**
	 * The field is read once into a local, so a concurrent setter cannot switch lists between the
	 * null test and the return.
	 */
	private TTPInformation current() {
		TTPInformation current = ttpInformation;
		return current != null ? current : shippedTTPInformation;
	}
}

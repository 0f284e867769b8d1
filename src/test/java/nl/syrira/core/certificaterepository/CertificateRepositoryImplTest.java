/*
 * Loads the shipped TTP information into a fresh repository and checks the supported methods per
 * destination. Set.copyOf ignores order, and an unknown destination must give an empty collection,
 * since Set.copyOf throws on null.
 */
package nl.syrira.core.certificaterepository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class CertificateRepositoryImplTest {

	@Test
	void supportedMethodsPerDestinationComeFromTheList() throws Exception {
		CertificateRepository repository = new CertificateRepositoryImpl();
		repository.setShippedTTPInformation(new ShippedCertificates().getShippedTTPInformation());

		assertEquals(Set.of("SHA", "SYRIRA"), Set.copyOf(repository.getSupportedMethods("ONTVANGER_A")));
		assertEquals(Set.of("SYRIRA"), Set.copyOf(repository.getSupportedMethods("ONTVANGER_B")));
		assertEquals(Set.of(), Set.copyOf(repository.getSupportedMethods("ONBEKEND")));
	}
}

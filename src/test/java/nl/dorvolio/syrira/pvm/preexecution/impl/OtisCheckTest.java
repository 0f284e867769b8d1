/*
 * Checks that OtisCheck, run against an empty app-data folder and a new empty certificate cache,
 * returns no result and leaves the cache filled from the shipped certificates. Each collaborator
 * is made by hand and set on the check before execute is called.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepositoryImpl;
import nl.syrira.core.certificaterepository.ShippedCertificates;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtisCheckTest {

	@TempDir
	Path temp;

	@Test
	void emptyCacheWithoutOnlineCheckGetsTheShippedList() throws Exception {
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		// The fresh temporary folder is the app-data directory, so no certificates saved by an
		// earlier run can fill the cache.
		propertiesUtil.setAppDataDirectory(temp.toString());
		CertificateCache cache = new CertificateCache();
		CertificateRepositoryImpl repository = new CertificateRepositoryImpl();
		OtisCheck check = new OtisCheck();
		check.setPropertiesUtil(propertiesUtil);
		check.setCertificateCache(cache);
		check.setCertificateRepository(repository);
		check.setShippedCertificates(new ShippedCertificates());

		// A null result means the check has nothing to report, so setup goes on.
		assertNull(check.execute());
		assertFalse(cache.isEmpty());
	}
}

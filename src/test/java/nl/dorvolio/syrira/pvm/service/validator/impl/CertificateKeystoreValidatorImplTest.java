/*
 * Tests CertificateKeystoreValidatorImpl with a keystore path that does not exist and a backup
 * folder whose only ".p12" match cannot be opened as a keystore. The validator must still report
 * the configured not-found code 1071.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.crypto.impl.JavaKeystore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateKeystoreValidatorImplTest {

	@TempDir
	Path temp;

	@Test
	void missingKeystoreWithABackupThatCannotBeOpenedIsReportedAsNotFound() throws Exception {
		// createDirectories makes old.p12 a directory, so it passes the ".p12" extension filter
		// yet cannot be loaded as a keystore.
		Files.createDirectories(temp.resolve("backup/old.p12"));
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setCertificateBackupDirectory(temp.resolve("backup").toString());
		ExtensionFilter filter = new ExtensionFilter();
		filter.setExtensions(List.of(".p12"));
		CertificateKeystoreValidatorImpl validator = new CertificateKeystoreValidatorImpl();
		validator.setDefaultKeystore(new JavaKeystore());
		validator.setPropertiesUtil(propertiesUtil);
		validator.setFilenameFilter(filter);
		validator.setCodeNotFound(1071);

		assertEquals(1071, validator.validate(temp.resolve("missing.p12").toString(), "wachtwoord").getCode());
	}
}

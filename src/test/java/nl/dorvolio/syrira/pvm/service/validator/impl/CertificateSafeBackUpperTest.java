/*
 * Tests CertificateSafeBackUpper on a certificate with an existing backup beside it. A differing
 * certificate leaves the old backup untouched and goes to user-backup_1.p12. A certificate equal
 * to the backup adds no file.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateSafeBackUpperTest {

	@TempDir
	Path temp;

	@Test
	void aDifferentCertificateGetsANumberedBackUpAndAnEqualOneNone() throws Exception {
		Path cert = Files.writeString(temp.resolve("user.p12"), "new");
		Path backup = Files.writeString(temp.resolve("user-backup.p12"), "old");
		CertificateSafeBackUpper backUpper = new CertificateSafeBackUpper();

		backUpper.backupSafelyAwareOfMultiplePVMInstances(cert.toFile(), backup.toFile());
		assertEquals("old", Files.readString(backup));
		assertEquals("new", Files.readString(temp.resolve("user-backup_1.p12")));

		Files.writeString(cert, "old");
		backUpper.backupSafelyAwareOfMultiplePVMInstances(cert.toFile(), backup.toFile());
		// The three files are user.p12, user-backup.p12 and user-backup_1.p12; a fourth would mean
		// the equal content was copied again.
		try (var files = Files.list(temp)) {
			assertEquals(3, files.count());
		}
	}
}

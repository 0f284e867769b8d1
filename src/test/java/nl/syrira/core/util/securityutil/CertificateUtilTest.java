/*
 * Tests CertificateUtil's static self-signed check and SHA-1 fingerprint, and its validity check,
 * which returns a state and fills placeholders in a Translator. Certificates come from TestKeys,
 * using one CA key pair and one user key pair made once for the class.
 */
package nl.syrira.core.util.securityutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.syrira.core.crypto.impl.TestKeys;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;

/**
 * The certificate rules that the checks, the report and the renewal rest on.
 */
class CertificateUtilTest {

	private static KeyPair caKeys;
	private static X509Certificate ca;
	private static KeyPair userKeys;

	@BeforeAll
	static void keys() throws Exception {
		caKeys = TestKeys.rsa();
		ca = TestKeys.selfSigned("CN=Test CA,O=Test", caKeys);
		userKeys = TestKeys.rsa();
	}

	@Test
	void selfSignedMeansOwnNameAndOwnSignature() throws Exception {
		assertTrue(CertificateUtil.checkSelfSigned(ca));
		// Issued by the CA, so both the issuer name and the signing key differ from the subject's.
		assertFalse(CertificateUtil.checkSelfSigned(TestKeys.certificate("CN=Gebruiker", userKeys, "CN=Test CA,O=Test", caKeys.getPrivate(), 30)));
		// names itself as issuer, but the CA signed it
		assertFalse(CertificateUtil.checkSelfSigned(TestKeys.certificate("CN=Gebruiker", userKeys, "CN=Gebruiker", caKeys.getPrivate(), 30)));
	}

	@Test
	void fingerprintIsUpperCaseSha1PairsJoinedByColons() throws Exception {
		String fingerprint = CertificateUtil.fingerprintSHA1(ca);
		// SHA-1 gives 20 bytes, so 20 upper-case hex pairs with 19 colons between them.
		assertTrue(fingerprint.matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"), fingerprint);
		assertEquals(DigestUtils.sha1Hex(ca.getEncoded()).toUpperCase(), fingerprint.replace(":", ""));
	}

	@Test
	void validityCheckGivesStateAndSetsThePlaceholders() throws Exception {
		Translator translator = new Translator();
		// Only the date format is defined; the end-date placeholder is expected in this format.
		translator.setTranslationsResource(new ByteArrayResource("certificate.date.format=yyyy-MM-dd\n".getBytes()));
		translator.initializeTranslations();
		CertificateUtil util = new CertificateUtil();
		util.setTranslator(translator);
		// With a 35-day warning term, 10 days left gives ABOUT_TO_EXPIRE, while the CA's 365 days
		// give VALID.
		util.setWarningTermDays(35);

		// End dates are placed at local noon today, so the remaining time is a whole number of
		// days: 10 ahead and 2 back.
		Instant noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
		X509Certificate soon = TestKeys.certificate("CN=Gebruiker", userKeys, "CN=Test CA,O=Test", caKeys.getPrivate(),
				Date.from(noon.minus(300, ChronoUnit.DAYS)), Date.from(noon.plus(10, ChronoUnit.DAYS)));
		assertEquals(CertificateUtil.Validity.ABOUT_TO_EXPIRE, util.checkValidityAndSetPlaceholders(soon));
		assertEquals("10", translator.getPlaceholderValue("certificate.validity.days.remaining"));
		// Only the CN value of the issuer, not the full name CN=Test CA,O=Test.
		assertEquals("Test CA", translator.getPlaceholderValue("certificate.issuer"));
		// Form URL encoding, in which a space becomes +.
		assertEquals("Test+CA", translator.getPlaceholderValue("certificate.issuer.urlEncoded"));
		assertTrue(translator.getPlaceholderValue("certificate.validity.endDate").matches("\\d{4}-\\d{2}-\\d{2}"));

		X509Certificate expired = TestKeys.certificate("CN=Gebruiker", userKeys, "CN=Test CA,O=Test", caKeys.getPrivate(),
				Date.from(noon.minus(300, ChronoUnit.DAYS)), Date.from(noon.minus(2, ChronoUnit.DAYS)));
		assertEquals(CertificateUtil.Validity.EXPIRED, util.checkValidityAndSetPlaceholders(expired));
		// Days past the end date come out negative.
		assertEquals("-2", translator.getPlaceholderValue("certificate.validity.days.remaining"));
		assertEquals(CertificateUtil.Validity.VALID, util.checkValidityAndSetPlaceholders(ca));
	}
}

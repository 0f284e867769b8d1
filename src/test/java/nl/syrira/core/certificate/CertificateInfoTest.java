/*
 * Tests CertificateInfo on certificates made with TestKeys. The first test uses an issuer with no
 * CN and a subject with no country or OU, and expects "" for each absent part. It also checks that
 * CertificateInfo of null gives "" for names and dates, 0 key bits and a non-empty toString. The
 * second test uses an escaped comma in the CN and two OU values, and expects the unescaped CN, the
 * first OU even when asked for as lower-case "ou", and the details of the key.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import nl.syrira.core.crypto.impl.TestKeys;

import org.junit.jupiter.api.Test;

/**
 * Names read from certificates: absent parts give "", never null.
 */
class CertificateInfoTest {

	@Test
	void absentNamePartsAndAbsentCertificateGiveEmptyText() throws Exception {
		KeyPair keys = TestKeys.rsa();
		// issuer without CN, subject without country
		X509Certificate certificate = TestKeys.certificate("CN=Huisarts Jansen", keys, "O=Zonder Naam CA", keys.getPrivate(), 30);
		CertificateInfo info = new CertificateInfo(certificate);
		assertEquals("Huisarts Jansen", info.getSubjectCN());
		assertEquals("", info.getIssuerCN());
		assertEquals("", info.getCountry());
		// getLdapValue takes a DN string and an attribute type, and gives "" here because the
		// subject has no OU.
		assertEquals("", info.getLdapValue(certificate.getSubjectX500Principal().getName(), "OU"));

		// No certificate at all: every getter shown must still answer without failing.
		CertificateInfo none = new CertificateInfo(null);
		assertEquals("", none.getSubjectCN());
		assertEquals("", none.getSubjectDN());
		assertEquals("", none.getNotValidAfter());
		assertEquals(0, none.getKeyBits());
		assertFalse(none.toString().isEmpty());
	}

	@Test
	void firstAttributeOfATypeWinsAndToStringIsOneLine() throws Exception {
		KeyPair keys = TestKeys.rsa();
		// "\\," in the source is a backslash-escaped comma in the DN, so "Praktijk, Noord" is one
		// CN value.
		X509Certificate certificate = TestKeys.selfSigned(
				"CN=Praktijk\\, Noord,OU=ZTTP/AC:ABCD1234/Rol:ZA,OU=Tweede,L=1234 AB Utrecht,C=NL", keys);
		CertificateInfo info = CertificateInfo.of(certificate);
		assertEquals("Praktijk, Noord", info.getSubjectCN());
		assertEquals("ZTTP/AC:ABCD1234/Rol:ZA",
				info.getLdapValue(certificate.getSubjectX500Principal().getName(), "ou"));
		assertEquals("NL", info.getCountry());
		// The slashes and colons of the OU value are kept unchanged in the subject DN.
		assertTrue(info.getSubjectDN().contains("OU=ZTTP/AC:ABCD1234/Rol:ZA,"), info.getSubjectDN());
		assertEquals("RSA", info.getAlgorithm());
		assertEquals(2048, info.getKeyBits());
		// The optional quote after "CN=" allows a CN with a comma to be printed quoted; the issuer
		// equals the subject because the certificate is self-signed.
		assertTrue(info.toString().matches(".*subject=CN=\"?Praktijk.*issuer=Praktijk, Noord.*"), info.toString());
	}
}

/*
 * Round-trip test: CertificateParameters are filled with practice details and route-specific
 * values, turned into a self-signed certificate by CertificateSupport, wrapped with
 * CertificateInfo.of and read by CertificateInputValues. Each field must come back unchanged. The
 * country is expected to be NL even though none is set. The activation code must come back as
 * route value "AC", next to AGB and Rol.
 */
package nl.syrira.core.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import nl.dorvolio.syrira.pvm.gui.swing.settings.CertificateInputValues;

import org.junit.jupiter.api.Test;

/**
 * The subject that CertificateSupport writes is what the renewal reads back from a certificate.
 */
class CertificateSupportTest {

	@Test
	void subjectFieldsAreReadBackByCertificateInputValues() throws Exception {
		CertificateParameters parameters = new CertificateParameters();
		parameters.setName("Huisartsenpraktijk De Linde");
		parameters.setDepartment("Balie");
		parameters.setAddress("Lindelaan 12");
		parameters.setZipcode("1234 AB");
		parameters.setCity("Utrecht");
		parameters.setEmail("info@praktijk.nl");
		parameters.setActivationCode("AC42GOOD");
		parameters.addRouteSpecificValue("AGB", "01234567");
		parameters.addRouteSpecificValue("Rol", "ZA");
		CertificateSupport support = new CertificateSupport();
		// The key pair comes from the same support object that then signs the certificate.
		KeyPair keyPair = support.generateKeyPair();

		CertificateInputValues values = new CertificateInputValues(CertificateInfo
				.of((X509Certificate) support.createCertificate(CertificateType.SELFSIGNED, keyPair, parameters)));

		assertEquals("Huisartsenpraktijk De Linde", values.getName());
		// The department is expected as the first OU; the route values are in the OU that starts
		// with ZTTP.
		assertEquals("Balie", values.getFirstOU());
		assertEquals("Lindelaan 12", values.getAddress());
		assertEquals("1234 AB", values.getPostalCode());
		assertEquals("Utrecht", values.getCity());
		assertEquals("info@praktijk.nl", values.getEmail());
		assertEquals("NL", values.getCountry());
		// The activation code is read back through the route-specific lookup under "AC", not
		// through its own getter.
		assertEquals("AC42GOOD", values.getRouteSpecificValue("AC"));
		assertEquals("01234567", values.getRouteSpecificValue("AGB"));
		assertEquals("ZA", values.getRouteSpecificValue("Rol"));
		// the settings tab masks the activation code up to the next slash
		String masked = values.getSubjectDN().replaceAll("(ZTTP/AC:....)([^/]+)/", "$1-.../");
		// The route OU is expected in the order AC, AGB, Rol, each value followed by a slash,
		// including the last.
		assertTrue(masked.contains("OU=ZTTP/AC:AC42-.../AGB:01234567/Rol:ZA/"), masked);
	}
}

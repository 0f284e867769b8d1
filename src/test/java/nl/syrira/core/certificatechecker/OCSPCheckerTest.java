/*
 * Checks OCSPChecker against a local HTTP responder. The test issues a user certificate from the
 * CA in the test keystore, with an OCSP address pointing at that responder, and validates it
 * twice: once while its serial is unlisted, and again after the serial is written to the
 * revocation list in the temporary data folder. The server is stopped in a finally block, so a
 * failed assertion does not leave it running.
 */
package nl.syrira.core.certificatechecker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

class OCSPCheckerTest {

	/**
	 * Fresh folder for each test, handed to the responder as its data folder; the revocation list
	 * is written under it.
	 */
	@TempDir
	Path temp;

	@Test
	void goodUntilTheResponderListsTheSerialAsRevoked() throws Exception {
		HttpServer server = StandInServer.start(0, temp.toFile());
		try {
			KeyStore ca = KeyStore.getInstance("PKCS12");
			try (InputStream in = getClass().getClassLoader().getResourceAsStream("standin/standin-ca.p12")) {
				ca.load(in, "standin".toCharArray());
			}
			X509Certificate caCertificate = (X509Certificate) ca.getCertificate("ca");
			// The OCSP URL uses the port actually bound, read back from the running server, so the
			// certificate points at this responder.
			X509Certificate user = userCertificate(caCertificate, (PrivateKey) ca.getKey("ca", "standin".toCharArray()),
					"http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp");
			// The CA certificate is the only trust anchor, with no name constraints.
			Set<TrustAnchor> anchors = Set.of(new TrustAnchor(caCertificate, null));
			OCSPChecker checker = new OCSPChecker();

			assertTrue(checker.validate(user, anchors));

			Files.createDirectories(temp.resolve("ocsp"));
			// Lower-case hex serial, one to a line; the second call is expected to return false,
			// so validate must not reuse the earlier good answer.
			Files.writeString(temp.resolve("ocsp/revoked.txt"), user.getSerialNumber().toString(16) + "\n");
			assertFalse(checker.validate(user, anchors));
		} finally {
			server.stop(0);
		}
	}

	private static X509Certificate userCertificate(X509Certificate caCertificate, PrivateKey caKey, String ocspUrl)
			throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds; validity runs from one minute ago (60000
		// ms) to one day ahead (86400000 ms).
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L),
				new X500Name("CN=Test sender,O=Test,C=NL"), generator.generateKeyPair().getPublic());
		// Non-critical Authority Information Access entry; it is the only place in the certificate
		// that names the responder.
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
				new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
	}
}

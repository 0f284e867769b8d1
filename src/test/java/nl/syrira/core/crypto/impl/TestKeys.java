/*
 * Builds RSA key pairs, X.509 certificates signed with a given issuer name and key, and PKCS#12
 * stores holding one key entry, so tests need no key files.
 */
package nl.syrira.core.crypto.impl;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates and PKCS#12 files made at test time with BouncyCastle.
 */
public final class TestKeys {

	/**
	 * Serial counter seeded with the current time and raised by one per certificate, so
	 * certificates made in one run have different serials.
	 */
	private static long serial = System.currentTimeMillis();

	private TestKeys() {
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate valid from a day ago for the given number of days. */
	public static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, int days) throws Exception {
		// Validity starts a day back and lasts days + 1 days, so it ends the given number of days
		// from now: 30 gives an end 30 days ahead.
		Instant from = Instant.now().minus(1, ChronoUnit.DAYS);
		return certificate(subject, keys, issuer, issuerKey, Date.from(from), Date.from(from.plus(days + 1, ChronoUnit.DAYS)));
	}

	public static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, Date from, Date until) throws Exception {
		// The issuer is only a name and nothing matches it to issuerKey, so a certificate can name
		// one issuer and be signed by another key.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Principal(issuer),
				BigInteger.valueOf(serial++), from, until, new X500Principal(subject), keys.getPublic());
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static X509Certificate selfSigned(String subject, KeyPair keys) throws Exception {
		// Same name as subject and issuer, signed with its own key, valid for 365 days.
		return certificate(subject, keys, subject, keys.getPrivate(), 365);
	}

	/** A PKCS#12 file holding one key entry. */
	public static byte[] p12(KeyPair keys, X509Certificate certificate, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initializes an empty store.
		store.load(null, null);
		// Alias key; the same password protects the entry and the file.
		store.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password.toCharArray());
		return out.toByteArray();
	}
}

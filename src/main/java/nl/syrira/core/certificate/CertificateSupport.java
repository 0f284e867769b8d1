package nl.syrira.core.certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import nl.syrira.core.certificate.casigned.PendingRequestProgress;
import nl.syrira.core.certificate.casigned.csr.CSRService;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the user's key pair, certificate and PKCS#12 key store. A self-signed certificate is made
 * here; a CA-signed one is asked from the certificate authority (CSRService) with a certificate
 * request and the activation code, and fetched when it is issued, reporting the progress to the
 * listener.
 * <p>
 * The subject is what CertificateInputValues reads back: CN=name, OU=department,
 * OU=ZTTP/AC:code/Field:Value/ (activation code and route-specific values, each closed by a
 * slash), L=postcode city address, C=country, EMAILADDRESS=e-mail.
 */
public class CertificateSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSupport.class);

	/** Letters and digits that cannot be mistaken for one another. */
	private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String KEY_ALGORITHM = "RSA";
	private static final int KEY_SIZE = 2048;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	/** Validity of a self-signed certificate. */
	private static final int VALIDITY_DAYS = 1095;
	private static final int PASSWORD_LENGTH = 16;

	private CSRService csrService;
	private PendingRequestProgress listener;
	private int pollAttempts = 10;
	private long pollIntervalMillis = 3000;
	private boolean activationcodeRequestEnabled = true;
	private boolean emailHostCheckEnabled = true;

	/**
	 * Takes a while (prime search), so callers may run it in the background.
	 */
	public KeyPair generateKeyPair() throws CertificateSupportException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			generator.initialize(KEY_SIZE, RANDOM);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CertificateSupportException("Cannot generate a " + KEY_ALGORITHM + " key pair: " + e.getMessage(), e);
		}
	}

	/**
	 * @return a random password of letters and digits
	 */
	public String generatePassword() {
		StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
		for (int i = 0; i < PASSWORD_LENGTH; i++) {
			password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return password.toString();
	}

	/**
	 * @return the certificate for the key pair: self-signed, or issued by the certificate authority
	 * @throws CertificateSupportException when it cannot be made; the message may be a translation key in brackets
	 */
	public Certificate createCertificate(CertificateType type, KeyPair keyPair, CertificateParameters parameters)
			throws CertificateSupportException {
		X500Name subject = subject(parameters);
		LOGGER.info("Creating a {} certificate for {}", type, subject);
		if (type == CertificateType.CASIGNED) {
			return requestCertificate(subject, keyPair, parameters.getActivationCode());
		}
		try {
			Instant now = Instant.now();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, RANDOM),
					Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(VALIDITY_DAYS))), subject,
					keyPair.getPublic());
			JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			builder.addExtension(Extension.keyUsage, true,
					new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
			builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(keyPair.getPublic()));
			return new JcaX509CertificateConverter().getCertificate(builder.build(signer(keyPair.getPrivate())));
		} catch (GeneralSecurityException | IOException | OperatorCreationException e) {
			throw new CertificateSupportException("Cannot make the self-signed certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the certificate request and asks for the certificate until it is issued, at most
	 * pollAttempts times, pollIntervalMillis apart.
	 */
	private Certificate requestCertificate(X500Name subject, KeyPair keyPair, String activationCode)
			throws CertificateSupportException {
		if (StringUtils.isBlank(activationCode)) {
			throw new CertificateSupportException("[certificate.creation.activationcode.missing]");
		}
		if (csrService == null) {
			throw new CertificateSupportException("No certificate authority configured");
		}
		PKCS10CertificationRequest csr;
		try {
			csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(signer(keyPair.getPrivate()));
		} catch (OperatorCreationException e) {
			throw new CertificateSupportException("Cannot make the certificate request: " + e.getMessage(), e);
		}
		progress(0);
		String requestId = csrService.submit(csr, activationCode.trim());
		for (int attempt = 1; attempt <= pollAttempts; attempt++) {
			pause();
			progress(attempt);
			X509Certificate certificate = csrService.fetchCertificate(requestId);
			if (certificate != null) {
				if (!certificate.getPublicKey().equals(keyPair.getPublic())) {
					throw new CertificateSupportException("The certificate authority sent a certificate for another key");
				}
				LOGGER.info("Certificate issued by {}", certificate.getIssuerX500Principal());
				return certificate;
			}
		}
		LOGGER.warn("Certificate request {} still pending after {} attempts", requestId, pollAttempts);
		throw new CertificateSupportException("[certificate.creation.ca.pending]");
	}

	private void pause() throws CertificateSupportException {
		try {
			Thread.sleep(pollIntervalMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CertificateSupportException("Interrupted while waiting for the certificate", e);
		}
	}

	private void progress(int current) {
		if (listener != null) {
			listener.notify(pollAttempts, current);
		}
	}

	private ContentSigner signer(PrivateKey key) throws OperatorCreationException {
		return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
	}

	/**
	 * The subject of the parameters; empty fields are left out. The RDNs are encoded in reverse,
	 * so that the name reads CN=..., OU=..., ..., EMAILADDRESS=... as an RFC 2253 text.
	 */
	private static X500Name subject(CertificateParameters parameters) {
		List<AttributeTypeAndValue> rdns = new ArrayList<>();
		addIfPresent(rdns, BCStyle.CN, parameters.getName());
		addIfPresent(rdns, BCStyle.OU, parameters.getDepartment());
		StringBuilder zttp = new StringBuilder();
		if (StringUtils.isNotBlank(parameters.getActivationCode())) {
			zttp.append("AC:").append(parameters.getActivationCode().trim()).append('/');
		}
		for (Map.Entry<String, String> entry : parameters.getRouteSpecificValues().entrySet()) {
			if (StringUtils.isNotBlank(entry.getValue())) {
				zttp.append(entry.getKey()).append(':').append(entry.getValue().trim()).append('/');
			}
		}
		if (zttp.length() > 0) {
			addIfPresent(rdns, BCStyle.OU, "ZTTP/" + zttp);
		}
		addIfPresent(rdns, BCStyle.L, StringUtils.normalizeSpace(StringUtils.defaultString(parameters.getZipcode()) + " "
				+ StringUtils.defaultString(parameters.getCity()) + " " + StringUtils.defaultString(parameters.getAddress())));
		addIfPresent(rdns, BCStyle.C, parameters.getCountry());
		addIfPresent(rdns, BCStyle.EmailAddress, parameters.getEmail());
		X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
		for (AttributeTypeAndValue rdn : rdns.reversed()) {
			name.addRDN(rdn);
		}
		return name.build();
	}

	private static void addIfPresent(List<AttributeTypeAndValue> rdns, ASN1ObjectIdentifier type, String value) {
		if (StringUtils.isNotBlank(value)) {
			rdns.add(new AttributeTypeAndValue(type, BCStyle.INSTANCE.stringToValue(type, value.trim())));
		}
	}

	/**
	 * @return a PKCS#12 key store with the key and its certificate, under the subject's common name
	 */
	public KeyStore createKeystore(Certificate certificate, PrivateKey privateKey, char[] password)
			throws CertificateSupportException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, password);
			String alias = certificate instanceof X509Certificate x509 ? CertificateInfo.of(x509).getSubjectCN() : "";
			keyStore.setKeyEntry(StringUtils.defaultIfBlank(alias, "certificate"), privateKey, password,
					new Certificate[] { certificate });
			return keyStore;
		} catch (GeneralSecurityException | IOException e) {
			throw new CertificateSupportException("Cannot make the key store: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the key store as a new file prefix + date and time + ".p12" in the folder (a number is
	 * added when that name is taken).
	 *
	 * @return the file written
	 */
	public File writeKeystore(KeyStore keyStore, char[] password, File directory, String filenamePrefix)
			throws CertificateSupportException {
		String name = StringUtils.defaultString(filenamePrefix) + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Cannot create folder " + directory);
			}
			File file = new File(directory, name + ".p12");
			for (int n = 2; !file.createNewFile(); n++) {
				file = new File(directory, name + "_" + n + ".p12");
			}
			try (OutputStream out = new FileOutputStream(file)) {
				keyStore.store(out, password);
			}
			LOGGER.info("Key store written to {}", file.getAbsolutePath());
			return file;
		} catch (GeneralSecurityException | IOException e) {
			throw new CertificateSupportException("Cannot write the key store in " + directory + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return whether a certificate of the type can be made: a CA-signed one needs the certificate authority
	 */
	public boolean isReady(CertificateType type) {
		return type == CertificateType.SELFSIGNED || (type == CertificateType.CASIGNED && csrService != null);
	}

	public boolean isActivationcodeRequestEnabled() {
		return activationcodeRequestEnabled && csrService != null;
	}

	public boolean isEmailHostCheckEnabled() {
		return emailHostCheckEnabled && csrService != null;
	}

	/**
	 * Asks the certificate authority for a new activation code, authenticated with the expiring
	 * certificate.
	 *
	 * @return the answer (success, ac, errorCode, errorMessage), or null when the request could not
	 *         be made
	 */
	public Properties requestActivationcode(ActivationcodeRequest request) {
		if (!isActivationcodeRequestEnabled()) {
			return null;
		}
		try {
			return csrService.requestActivationcode(request);
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Activation code request failed: {}", e.toString());
			return null;
		}
	}

	/**
	 * The mail hosts (DNS MX records) of a domain.
	 *
	 * @throws NamingException when the domain has none or cannot be looked up
	 */
	public static List<String> lookupMailHosts(String hostname) throws NamingException {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		DirContext dns = new InitialDirContext(environment);
		try {
			Attribute mx = dns.getAttributes(hostname, new String[] { "MX" }).get("MX");
			List<String> hosts = new ArrayList<>();
			if (mx != null) {
				NamingEnumeration<?> values = mx.getAll();
				while (values.hasMore()) {
					hosts.add(String.valueOf(values.next()));
				}
			}
			if (hosts.isEmpty()) {
				throw new NameNotFoundException("No mail host for " + hostname);
			}
			return hosts;
		} finally {
			dns.close();
		}
	}

	/**
	 * The one listener of the certificate request progress; replaces the one before.
	 */
	public void configureListener(PendingRequestProgress listener) {
		this.listener = listener;
	}

	public void setCsrService(CSRService csrService) {
		this.csrService = csrService;
	}

	public void setPollAttempts(int pollAttempts) {
		this.pollAttempts = pollAttempts;
	}

	public void setPollIntervalMillis(long pollIntervalMillis) {
		this.pollIntervalMillis = pollIntervalMillis;
	}

	public void setActivationcodeRequestEnabled(boolean activationcodeRequestEnabled) {
		this.activationcodeRequestEnabled = activationcodeRequestEnabled;
	}

	public void setEmailHostCheckEnabled(boolean emailHostCheckEnabled) {
		this.emailHostCheckEnabled = emailHostCheckEnabled;
	}
}

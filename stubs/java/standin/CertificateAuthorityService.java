/*
 * Handles /ca requests by path and method and keeps its state in files, which are read, changed
 * and rewritten whole. The methods that write them are synchronized on the service, so updates
 * from concurrent requests do not interleave. A request uses up its code only after its signature
 * checks, and is saved as PEM under a random hex id; it is signed on the first poll, with the OCSP
 * address on the port that poll arrived on. The CA key is loaded from the classpath on first use
 * and kept, and errors other than IOException become a 500 refusal with code 9.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the certificate authority that the PVM asks for a CA-signed certificate
 * (certificate.ca.* in pvm.properties). It signs with the stand-in CA "ca" of
 * stubs/resources/standin/standin-ca.p12, which the shipped trusted list holds with scope SENDER.
 * Its files are in {@code <data>/ca/}:
 * <ul>
 * <li>{@code activationcodes.txt}: the activation codes it issued, one a line; a code is used up
 * (removed) by the certificate request that comes with it;</li>
 * <li>{@code emaildomains.txt}: the e-mail domains it accepts, one a line (subdomains included);
 * without this file every domain is accepted;</li>
 * <li>{@code requests/}: the certificate requests ({@code <id>.csr}) and the certificates issued
 * ({@code <id>.crt}).</li>
 * </ul>
 * Paths: POST /ca/csr (properties activationcode and csr, Base64 DER): a request with a listed
 * code is taken, answered with success=true and requestId; GET /ca/certificate?id=: the first time
 * "pending" (202) while it signs, then the PEM certificate; POST /ca/activationcode (CMS signed
 * properties email, remark): when signed with a certificate of this CA that is still valid, a new
 * code is issued (success=true, ac); GET /ca/emailhost?email=: VALID or INVALID. Refusals are
 * properties with success=false, errorCode and errorMessage.
 */
public class CertificateAuthorityService implements Service {

	/** Days that an issued certificate is valid. */
	static final int VALIDITY_DAYS = 730;
	private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final File folder;
	private final SecureRandom random = new SecureRandom();
	private X509Certificate caCertificate;
	private PrivateKey caKey;

	public CertificateAuthorityService(File dataFolder) {
		this.folder = new File(dataFolder, "ca");
	}

	@Override
	public String path() {
		return "/ca";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			try {
				route(exchange);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				answer(exchange, 500, refusal(9, "Interne fout: " + e));
			}
		}
	}

	private void route(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) && path.equals("/ca/csr")) {
			answer(exchange, 200, submit(load(exchange.getRequestBody().readAllBytes())));
		} else if ("GET".equals(method) && path.equals("/ca/certificate")) {
			certificate(exchange, query(exchange, "id"));
		} else if ("POST".equals(method) && path.equals("/ca/activationcode")) {
			answer(exchange, 200, activationCode(exchange.getRequestBody().readAllBytes()));
		} else if ("GET".equals(method) && path.equals("/ca/emailhost")) {
			byte[] text = emailHost(query(exchange, "email")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, text.length);
			exchange.getResponseBody().write(text);
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private synchronized Properties submit(Properties request) throws Exception {
		String code = request.getProperty("activationcode", "").trim();
		List<String> codes = lines("activationcodes.txt");
		if (code.isEmpty() || !codes.remove(code)) {
			return refusal(1, "Onbekende of al gebruikte activeringscode.");
		}
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(request.getProperty("csr", "")));
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
				return refusal(2, "De handtekening van het certificaatverzoek klopt niet.");
			}
		} catch (Exception e) {
			return refusal(3, "Onleesbaar certificaatverzoek.");
		}
		String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		File requests = new File(folder, "requests");
		requests.mkdirs();
		Files.write(new File(requests, id + ".csr").toPath(), pem(csr).getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(folder, "activationcodes.txt").toPath(), codes, StandardCharsets.UTF_8);
		Properties answer = new Properties();
		answer.setProperty("success", "true");
		answer.setProperty("requestId", id);
		return answer;
	}

	/**
	 * The first question for a request is answered "pending" and signs it; the next gets the certificate.
	 */
	private synchronized void certificate(HttpExchange exchange, String id) throws Exception {
		File requests = new File(folder, "requests");
		if (id == null || !id.matches("[0-9a-f]+") || !new File(requests, id + ".csr").isFile()) {
			answer(exchange, 404, refusal(4, "Onbekend certificaatverzoek."));
			return;
		}
		File issued = new File(requests, id + ".crt");
		if (!issued.isFile()) {
			Files.writeString(issued.toPath(), sign(id, exchange.getLocalAddress().getPort()), StandardCharsets.US_ASCII);
			byte[] pending = "pending".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(202, pending.length);
			exchange.getResponseBody().write(pending);
			return;
		}
		byte[] certificate = Files.readAllBytes(issued.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/x-pem-file");
		exchange.sendResponseHeaders(200, certificate.length);
		exchange.getResponseBody().write(certificate);
	}

	private String sign(String id, int port) throws Exception {
		loadKeys();
		String text = Files.readString(new File(new File(folder, "requests"), id + ".csr").toPath());
		String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(base64));
		Instant now = Instant.now();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate, new BigInteger(64, random),
				Date.from(now.minus(Duration.ofMinutes(5))), Date.from(now.plus(Duration.ofDays(VALIDITY_DAYS))),
				csr.getSubject(), csr.getPublicKey());
		JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(csr.getPublicKey()));
		builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(caCertificate));
		// the OCSP stand-in of this server answers for the certificates of this CA
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
				AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + port + "/ocsp"))));
		X509CertificateHolder certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey));
		return pem(new JcaX509CertificateConverter().getCertificate(certificate));
	}

	private synchronized Properties activationCode(byte[] body) throws Exception {
		loadKeys();
		X509Certificate signer;
		try {
			CMSSignedData signed = new CMSSignedData(body);
			SignerInformation information = signed.getSignerInfos().getSigners().iterator().next();
			@SuppressWarnings("unchecked")
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(information.getSID())
					.iterator().next();
			if (!information.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
				return refusal(3, "Onleesbare of onjuist ondertekende aanvraag.");
			}
			signer = new JcaX509CertificateConverter().getCertificate(holder);
		} catch (Exception e) {
			return refusal(3, "Onleesbare of onjuist ondertekende aanvraag.");
		}
		try {
			signer.verify(caCertificate.getPublicKey());
		} catch (Exception e) {
			return refusal(1, "Het certificaat is niet door deze certificaatautoriteit uitgegeven.");
		}
		try {
			signer.checkValidity();
		} catch (Exception e) {
			return refusal(2, "Het certificaat is niet meer (of nog niet) geldig.");
		}
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
		}
		List<String> codes = lines("activationcodes.txt");
		codes.add(code.toString());
		folder.mkdirs();
		Files.write(new File(folder, "activationcodes.txt").toPath(), codes, StandardCharsets.UTF_8);
		Properties answer = new Properties();
		answer.setProperty("success", "true");
		answer.setProperty("ac", code.toString());
		return answer;
	}

	private String emailHost(String email) throws IOException {
		String domain = email == null ? "" : email.substring(email.indexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
		if (!new File(folder, "emaildomains.txt").isFile()) {
			return "VALID";
		}
		for (String accepted : lines("emaildomains.txt")) {
			String d = accepted.toLowerCase(Locale.ROOT);
			if (domain.equals(d) || domain.endsWith("." + d)) {
				return "VALID";
			}
		}
		return "INVALID domain '" + domain + "'";
	}

	/**
	 * The lines of a file in the folder, without blank lines and # comments.
	 */
	private List<String> lines(String name) throws IOException {
		List<String> lines = new ArrayList<>();
		File file = new File(folder, name);
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.trim().startsWith("#")) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}

	private static Properties refusal(int code, String message) {
		Properties answer = new Properties();
		answer.setProperty("success", "false");
		answer.setProperty("errorCode", String.valueOf(code));
		answer.setProperty("errorMessage", message);
		return answer;
	}

	private static Properties load(byte[] body) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(new String(body, StandardCharsets.ISO_8859_1)));
		return properties;
	}

	private static void answer(HttpExchange exchange, int status, Properties answer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		answer.store(out, null);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(status, out.size());
		exchange.getResponseBody().write(out.toByteArray());
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private static String pem(Object object) throws IOException {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(object);
		}
		return text.toString();
	}

	private void loadKeys() throws Exception {
		if (caKey != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = CertificateAuthorityService.class.getClassLoader().getResourceAsStream(OcspService.KEYSTORE)) {
			if (in == null) {
				throw new IOException(OcspService.KEYSTORE + " not on the classpath");
			}
			keyStore.load(in, OcspService.KEYSTORE_PASSWORD.toCharArray());
		}
		caCertificate = (X509Certificate) keyStore.getCertificate("ca");
		caKey = (PrivateKey) keyStore.getKey("ca", OcspService.KEYSTORE_PASSWORD.toCharArray());
	}
}

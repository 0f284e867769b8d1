/*
 * Answers OCSP POSTs at /ocsp, loading the responder keys once on the first request and rereading
 * the revoked serials on every answer; a body that cannot be parsed gets a MALFORMED_REQUEST
 * status, and a failed answer gets INTERNAL_ERROR.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the OCSP responder of the stand-in CA (RFC 6960 over HTTP POST to /ocsp): a
 * certificate issued by the stand-in CA is good unless its serial number is listed in
 * ocsp/revoked.txt in the data folder (hexadecimal, one per line; read on every request);
 * certificates of other issuers are unknown. Answers are signed by the responder certificate
 * "ocsp" of stubs/resources/standin/standin-ca.p12, which the CA "ca" made for OCSP signing.
 */
public class OcspService implements Service {

	/** The stand-in CA's keystore (classpath resource) and its password. */
	static final String KEYSTORE = "standin/standin-ca.p12";
	static final String KEYSTORE_PASSWORD = "standin";

	private final File revoked;
	private X509Certificate caCertificate;
	private X509Certificate responderCertificate;
	private PrivateKey responderKey;

	public OcspService(File dataFolder) {
		this.revoked = new File(new File(dataFolder, "ocsp"), "revoked.txt");
	}

	@Override
	public String path() {
		return "/ocsp";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			OCSPReq request = null;
			try {
				request = new OCSPReq(exchange.getRequestBody().readAllBytes());
			} catch (IOException | RuntimeException e) {
				// answered as malformed below
			}
			byte[] answer;
			try {
				answer = request == null ? error(OCSPRespBuilder.MALFORMED_REQUEST) : answer(request).getEncoded();
			} catch (Exception e) {
				answer = error(OCSPRespBuilder.INTERNAL_ERROR);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
	}

	private static byte[] error(int status) throws IOException {
		try {
			return new OCSPRespBuilder().build(status, null).getEncoded();
		} catch (OCSPException e) {
			throw new IOException(e);
		}
	}

	private synchronized OCSPResp answer(OCSPReq request) throws Exception {
		loadKeys();
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		X509CertificateHolder ca = new JcaX509CertificateHolder(caCertificate);
		X509CertificateHolder responder = new JcaX509CertificateHolder(responderCertificate);
		Set<BigInteger> revokedSerials = revokedSerials();
		// Every revoked serial gets the same revocation time, the list file's modification time,
		// and always the reason keyCompromise; a real responder reports each certificate's own
		// revocation time and reason.
		Date revocationTime = new Date(revoked.lastModified());

		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(responder.getSubject()));
		for (Req single : request.getRequestList()) {
			CertificateID id = single.getCertID();
			CertificateStatus status;
			if (!id.matchesIssuer(ca, digests)) {
				status = new UnknownStatus();
			} else if (revokedSerials.contains(id.getSerialNumber())) {
				status = new RevokedStatus(revocationTime, CRLReason.keyCompromise);
			} else {
				status = CertificateStatus.GOOD;
			}
			builder.addResponse(id, status);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(responderKey),
						new X509CertificateHolder[] { responder }, new Date()));
	}

	private Set<BigInteger> revokedSerials() throws IOException {
		Set<BigInteger> serials = new HashSet<>();
		if (revoked.isFile()) {
			for (String line : Files.readAllLines(revoked.toPath(), StandardCharsets.UTF_8)) {
				String serial = line.trim();
				if (!serial.isEmpty() && !serial.startsWith("#")) {
					serials.add(new BigInteger(serial, 16));
				}
			}
		}
		return serials;
	}

	private void loadKeys() throws Exception {
		if (responderKey != null) {
			return;
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = OcspService.class.getClassLoader().getResourceAsStream(KEYSTORE)) {
			if (in == null) {
				throw new IOException(KEYSTORE + " not on the classpath");
			}
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		caCertificate = (X509Certificate) keyStore.getCertificate("ca");
		responderCertificate = (X509Certificate) keyStore.getCertificate("ocsp");
		responderKey = (PrivateKey) keyStore.getKey("ocsp", KEYSTORE_PASSWORD.toCharArray());
	}
}

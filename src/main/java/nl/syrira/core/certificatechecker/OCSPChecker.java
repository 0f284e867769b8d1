/*
 * Checks one certificate's revocation status over OCSP and trusts the answer only after verifying
 * it. validate runs the steps in order. It takes the issuer from the trust anchors and finds the
 * responder URL in the AIA extension. It then builds a request with a SHA-1 certificate id and a
 * fresh 16-byte nonce and posts it through the proxy client. Finally it checks the response
 * status, the signature and the nonce before it reads the status of the single response matching
 * the id. Bouncy Castle, HTTP and I/O failures are wrapped in CertificateException, so callers see
 * one exception type.
 */
package nl.syrira.core.certificatechecker;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the OCSP responder named in a certificate's Authority Information Access extension whether
 * the certificate is revoked (RFC 6960). The issuer is the trust anchor; the answer must be signed
 * by the issuer or by a responder certificate that the issuer made for OCSP signing.
 */
public class OCSPChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(OCSPChecker.class);
	/**
	 * One generator, shared by every instance, fills the nonce of each request.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private HttpProxyClient httpProxyClient = new HttpProxyClient();
	/**
	 * Used in post as both the connection-request timeout and the response timeout; the default is
	 * five seconds.
	 */
	private int timeoutMillis = 5000;

	/**
	 * @return true when the responder reports the certificate good, false when it is revoked
	 * @throws GeneralSecurityException when there is no issuer or responder, the responder cannot
	 *         be reached, or its answer is unusable or reports the certificate unknown
	 */
	public boolean validate(X509Certificate certificate, Set<TrustAnchor> trustAnchors) throws GeneralSecurityException {
		// The issuer is the first anchor, in the set's iteration order, that holds a certificate;
		// anchors given only as a name and a key are skipped, and with none left the check fails
		// before any network call.
		X509Certificate issuer = trustAnchors.stream().map(TrustAnchor::getTrustedCert).filter(Objects::nonNull)
				.findFirst().orElseThrow(() -> new CertificateException(
						"No issuer to ask about " + certificate.getSubjectX500Principal()));
		String url = responderUrl(certificate);
		try {
			// The id hashes the issuer's name and key with SHA-1 and adds the serial; the
			// responder must answer with the same id, or the loop below finds no match and the
			// check fails.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuer), certificate.getSerialNumber());
			// Random bytes tie the answer to this request; checkNonce rejects an answer that
			// echoes different bytes.
			byte[] nonce = new byte[16];
			RANDOM.nextBytes(nonce);
			OCSPReq request = new OCSPReqBuilder().addRequest(id)
					.setRequestExtensions(new Extensions(Extension.create(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
							new DEROctetString(nonce))))
					.build();

			OCSPResp response = new OCSPResp(post(url, request.getEncoded()));
			// Any status other than successful (for example malformed request or try later)
			// carries no response body, so there is nothing to verify.
			if (response.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new CertificateException("OCSP responder " + url + " answered status " + response.getStatus());
			}
			BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
			// The signature and the nonce are checked before any status is read, so an unverified
			// answer can never report good or revoked.
			checkSignature(basic, issuer);
			checkNonce(basic, nonce);
			// An answer may hold several single responses; only the one whose id equals ours
			// decides the result, and the others are ignored.
			for (SingleResp single : basic.getResponses()) {
				if (id.equals(single.getCertID())) {
					return isGood(single.getCertStatus(), certificate);
				}
			}
			throw new CertificateException("OCSP responder " + url + " gave no status for serial " + certificate.getSerialNumber());
		} catch (IOException | OCSPException | OperatorCreationException e) {
			throw new CertificateException("OCSP check at " + url + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * CertificateStatus.GOOD is null in Bouncy Castle, so the identity test matches a good status;
	 * any status that is neither good nor revoked raises an exception instead of returning false.
	 */
	private boolean isGood(CertificateStatus status, X509Certificate certificate) throws CertificateException {
		if (status == CertificateStatus.GOOD) {
			return true;
		}
		if (status instanceof RevokedStatus revoked) {
			LOGGER.warn("Certificate {} was revoked at {}", certificate.getSubjectX500Principal(), revoked.getRevocationTime());
			return false;
		}
		throw new CertificateException("OCSP responder does not know " + certificate.getSubjectX500Principal());
	}

	/**
	 * Returns the first AIA entry whose method is OCSP and whose location is a URI; other location
	 * forms are skipped, and a certificate without such an entry cannot be checked.
	 */
	private static String responderUrl(X509Certificate certificate) throws CertificateException {
		try {
			AuthorityInformationAccess aia = AuthorityInformationAccess
					.fromExtensions(new JcaX509CertificateHolder(certificate).getExtensions());
			if (aia != null) {
				for (AccessDescription description : aia.getAccessDescriptions()) {
					if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
							&& description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
						return description.getAccessLocation().getName().toString();
					}
				}
			}
		} catch (IllegalArgumentException e) {
			throw new CertificateException("Unreadable AIA extension: " + e.getMessage(), e);
		}
		throw new CertificateException("No OCSP responder in " + certificate.getSubjectX500Principal());
	}

	/**
	 * Direct signing by the issuer is tried first. Failing that, each certificate embedded in the
	 * answer may act as a delegated responder, but only when the issuer signed it, it is valid
	 * now, it carries the OCSP-signing key purpose and it signed this answer.
	 */
	private static void checkSignature(BasicOCSPResp basic, X509Certificate issuer)
			throws OperatorCreationException, OCSPException, CertificateException {
		JcaContentVerifierProviderBuilder verifiers = new JcaContentVerifierProviderBuilder();
		ContentVerifierProvider byIssuer = verifiers.build(issuer);
		if (basic.isSignatureValid(byIssuer)) {
			return;
		}
		// a responder that the issuer made for signing OCSP answers
		Date now = new Date();
		for (X509CertificateHolder responder : basic.getCerts()) {
			try {
				if (responder.isSignatureValid(byIssuer) && responder.isValidOn(now) && isOcspSigner(responder)
						&& basic.isSignatureValid(verifiers.build(responder))) {
					return;
				}
			} catch (CertException e) {
				// A responder certificate whose signature cannot be checked is logged and skipped,
				// so the next embedded certificate still gets its turn.
				LOGGER.debug("Responder certificate {} not usable: {}", responder.getSubject(), e.getMessage());
			}
		}
		throw new CertificateException("OCSP answer is not signed by the issuer or its responder");
	}

	private static boolean isOcspSigner(X509CertificateHolder responder) {
		// A certificate without an extended key usage extension yields null here and is not
		// accepted as a responder.
		ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
		return usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning);
	}

	private static void checkNonce(BasicOCSPResp basic, byte[] nonce) throws CertificateException {
		Extension extension = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// responders may leave the nonce out; one that is sent must be ours
		if (extension != null
				&& !Arrays.equals(ASN1OctetString.getInstance(extension.getParsedValue()).getOctets(), nonce)) {
			throw new CertificateException("OCSP answer carries another nonce (replayed answer)");
		}
	}

	private byte[] post(String url, byte[] request) throws IOException {
		HttpPost post = new HttpPost(url);
		Timeout timeout = Timeout.ofMilliseconds(timeoutMillis);
		post.setConfig(RequestConfig.custom().setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build());
		post.setEntity(new ByteArrayEntity(request, ContentType.create("application/ocsp-request")));
		// A new client is created for each request and closed by the try-with-resources when the
		// answer has been read.
		try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			return client.execute(post, response -> {
				// A status other than 200, or an empty entity, becomes an IOException, which
				// validate wraps with the responder URL.
				if (response.getCode() != 200 || response.getEntity() == null) {
					throw new IOException("HTTP status " + response.getCode());
				}
				return EntityUtils.toByteArray(response.getEntity());
			});
		}
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
}

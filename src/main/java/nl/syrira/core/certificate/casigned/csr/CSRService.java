package nl.syrira.core.certificate.casigned.csr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateSupportException;
import nl.syrira.core.crypto.impl.CmsSignedOutputStream;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the certificate authority (the URL settings), through the proxy. Requests and
 * answers other than certificates are properties texts:
 * <ul>
 * <li>certificate request: POST {@code activationcode}, {@code csr} (Base64 DER) to csrUrl; the
 * answer has {@code success}, {@code requestId} or {@code errorCode}, {@code errorMessage};</li>
 * <li>certificate: GET certificateUrl?id=requestId; 202 while pending, 200 with the PEM
 * certificate when issued, otherwise an error answer;</li>
 * <li>activation code: POST {@code email}, {@code remark} as CMS signed data, signed with the
 * expiring certificate's key, to activationcodeUrl; the answer has {@code success}, {@code ac} or
 * {@code errorCode}, {@code errorMessage};</li>
 * <li>e-mail host check: GET emailHostUrl?email=address; the answer is "VALID" or "INVALID...".</li>
 * </ul>
 */
public class CSRService {

	private static final Logger LOGGER = LoggerFactory.getLogger(CSRService.class);

	private HttpProxyClient httpProxyClient = new HttpProxyClient();
	private String csrUrl;
	private String certificateUrl;
	private String activationcodeUrl;
	private String emailHostUrl;
	private int timeoutMillis = 10000;

	/**
	 * Sends the certificate request with its activation code.
	 *
	 * @return the id under which the certificate authority keeps the request
	 * @throws CertificateSupportException with the authority's reason when it refuses the request,
	 *         or when it cannot be reached
	 */
	public String submit(PKCS10CertificationRequest csr, String activationCode) throws CertificateSupportException {
		Properties request = new Properties();
		request.setProperty("activationcode", activationCode);
		try {
			request.setProperty("csr", Base64.getEncoder().encodeToString(csr.getEncoded()));
			Answer answer = send(new HttpPost(csrUrl), toBytes(request), ContentType.TEXT_PLAIN);
			Properties properties = answer.properties();
			if (answer.status() == 200 && Boolean.parseBoolean(properties.getProperty("success"))
					&& StringUtils.isNotBlank(properties.getProperty("requestId"))) {
				return properties.getProperty("requestId");
			}
			throw refused(answer);
		} catch (IOException e) {
			throw unreachable(csrUrl, e);
		}
	}

	/**
	 * @return the certificate, or null while the request is pending
	 * @throws CertificateSupportException when the authority refuses the request or cannot be reached
	 */
	public X509Certificate fetchCertificate(String requestId) throws CertificateSupportException {
		String url = certificateUrl + "?id=" + URLEncoder.encode(requestId, StandardCharsets.UTF_8);
		try {
			Answer answer = send(new HttpGet(url), null, null);
			if (answer.status() == 202) {
				return null;
			}
			if (answer.status() != 200) {
				throw refused(answer);
			}
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(answer.body()));
		} catch (IOException e) {
			throw unreachable(url, e);
		} catch (CertificateException | ClassCastException e) {
			throw new CertificateSupportException("The certificate authority sent no readable certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Asks a new activation code, signed with the expiring certificate's key.
	 *
	 * @return the authority's answer (success, ac, errorCode, errorMessage)
	 * @throws IOException when the authority cannot be reached or the request cannot be signed
	 */
	public Properties requestActivationcode(ActivationcodeRequest acr) throws IOException {
		Properties request = new Properties();
		request.setProperty("email", StringUtils.defaultString(acr.getEmail()));
		request.setProperty("remark", StringUtils.defaultString(acr.getRemark()));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		try (CmsSignedOutputStream out = new CmsSignedOutputStream(signed, acr.getKeystore())) {
			out.write(toBytes(request));
		}
		return send(new HttpPost(activationcodeUrl), signed.toByteArray(), ContentType.create("application/pkcs7-mime"))
				.properties();
	}

	/**
	 * @return "VALID", "INVALID..." or whatever else the authority says about the address's domain
	 * @throws IOException when the authority cannot be reached
	 */
	public String checkEmailHostname(String email) throws IOException {
		String url = emailHostUrl + "?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
		return new String(send(new HttpGet(url), null, null).body(), StandardCharsets.UTF_8).trim();
	}

	private Answer send(HttpUriRequestBase request, byte[] body, ContentType contentType) throws IOException {
		Timeout timeout = Timeout.ofMilliseconds(timeoutMillis);
		request.setConfig(RequestConfig.custom().setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build());
		if (body != null) {
			request.setEntity(new ByteArrayEntity(body, contentType));
		}
		try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			return client.execute(request, response -> new Answer(response.getCode(),
					response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity())));
		}
	}

	private static CertificateSupportException refused(Answer answer) {
		Properties properties = answer.properties();
		String message = properties.getProperty("errorMessage", "HTTP status " + answer.status());
		LOGGER.warn("The certificate authority refused the request [{}]: {}", properties.getProperty("errorCode", "n/a"), message);
		return new CertificateSupportException(message);
	}

	private static CertificateSupportException unreachable(String url, IOException e) {
		LOGGER.warn("The certificate authority at {} cannot be reached: {}", url, e.toString());
		return new CertificateSupportException("[certificate.creation.ca.unreachable]", e);
	}

	private static byte[] toBytes(Properties properties) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		properties.store(out, null);
		return out.toByteArray();
	}

	private record Answer(int status, byte[] body) {

		Properties properties() {
			Properties properties = new Properties();
			try {
				properties.load(new StringReader(new String(body, StandardCharsets.ISO_8859_1)));
			} catch (IOException | IllegalArgumentException e) {
				// not a properties text: no keys
			}
			return properties;
		}
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setCsrUrl(String csrUrl) {
		this.csrUrl = csrUrl;
	}

	public void setCertificateUrl(String certificateUrl) {
		this.certificateUrl = certificateUrl;
	}

	public void setActivationcodeUrl(String activationcodeUrl) {
		this.activationcodeUrl = activationcodeUrl;
	}

	public void setEmailHostUrl(String emailHostUrl) {
		this.emailHostUrl = emailHostUrl;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
}

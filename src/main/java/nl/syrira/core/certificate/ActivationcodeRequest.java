package nl.syrira.core.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import nl.syrira.core.crypto.Keystore;

/**
 * A request for a new activation code, made with the certificate that is about to expire: the
 * certificate authority knows the holder by that certificate and its key.
 */
public class ActivationcodeRequest {

	private final String email;
	private final Keystore keystore;
	private final String remark;

	/**
	 * @param email    where the certificate authority sends the code; empty for the address in the certificate
	 * @param keystore holds the expiring certificate and its private key
	 * @param remark   optional text for the certificate authority, may be null
	 */
	public ActivationcodeRequest(String email, Keystore keystore, String remark) {
		this.email = email;
		this.keystore = keystore;
		this.remark = remark;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * @return the key store of the expiring certificate, to sign the request with
	 */
	public Keystore getKeystore() {
		return keystore;
	}

	public X509Certificate getExpiringCertificate() {
		return (X509Certificate) keystore.getCertificate();
	}

	public PrivateKey getPrivateKey() {
		return keystore.getPrivateKey();
	}

	public String getRemark() {
		return remark;
	}
}

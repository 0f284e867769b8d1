package nl.syrira.core.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A key store holding one private key with its certificate, used to sign and to decrypt.
 */
public interface Keystore {

	/**
	 * Loads the key store from the stream, replacing what was loaded before.
	 *
	 * @return false when the store holds no usable key with a certificate
	 * @throws IOException when the password is wrong
	 */
	boolean init(InputStream in, String password) throws IOException;

	/**
	 * @return the certificate of the key, or null before a successful init
	 */
	Certificate getCertificate();

	/**
	 * @return the private key, or null before a successful init
	 */
	PrivateKey getPrivateKey();
}

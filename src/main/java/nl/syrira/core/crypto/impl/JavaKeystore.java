/*
 * Loads a PKCS#12 key store and keeps the private key and certificate of its only key entry in two
 * fields, which synchronized methods read and replace. init clears both fields first, so a failed
 * or rejected load leaves the object empty rather than holding the previous key. Unreadable or
 * unusable stores make init log a warning and return false, while a wrong password is thrown as
 * IOException. The path constructor turns a false result into an IOException as well.
 */
package nl.syrira.core.crypto.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;

import nl.syrira.core.crypto.Keystore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Keystore} on a PKCS#12 file (.p12/.pfx) through the JDK's key store, which must hold exactly
 * one key entry with a certificate.
 */
public class JavaKeystore implements Keystore {

	private static final Logger LOGGER = LoggerFactory.getLogger(JavaKeystore.class);

	private Certificate certificate;
	private PrivateKey privateKey;

	public JavaKeystore() {
	}

	/**
	 * Opens the PKCS#12 file at once.
	 *
	 * @throws IOException when the file cannot be read, the password is wrong or the file holds
	 *         no usable key
	 */
	public JavaKeystore(String path, String password) throws IOException {
		boolean usable;
		try (InputStream in = new FileInputStream(path)) {
			// The catch below also receives the wrong-password IOException from init and adds the
			// path to its message.
			usable = init(in, password);
		} catch (IOException e) {
			throw new IOException("Cannot open keystore " + path + ": " + e.getMessage(), e);
		}
		if (!usable) {
			throw new IOException("Keystore " + path + " holds no single private key with a certificate");
		}
	}

	@Override
	public synchronized boolean init(InputStream in, String password) throws IOException {
		certificate = null;
		privateKey = null;
		// A null password is treated as empty, and the same characters unlock both the store and
		// the key entry.
		char[] pw = password == null ? new char[0] : password.toCharArray();
		KeyStore store;
		try {
			store = KeyStore.getInstance("PKCS12");
			store.load(in, pw);
		} catch (IOException e) {
			// The JDK reports a wrong store password as an IOException caused by
			// UnrecoverableKeyException. Only that case is rethrown; any other read error just
			// makes init return false.
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw e;
			}
			LOGGER.warn("Not a readable PKCS#12 keystore: {}", e.getMessage());
			return false;
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Keystore unusable: {}", e.getMessage());
			return false;
		}
		try {
			String keyAlias = null;
			// Only key entries with a certificate count, and a second such entry rejects the
			// store. With two key entries the result is false, whatever their order.
			for (String alias : Collections.list(store.aliases())) {
				if (store.isKeyEntry(alias) && store.getCertificate(alias) != null) {
					if (keyAlias != null) {
						LOGGER.warn("Keystore holds more than one key entry");
						return false;
					}
					keyAlias = alias;
				}
			}
			// A key entry that yields something other than a private key falls through to false.
			if (keyAlias != null && store.getKey(keyAlias, pw) instanceof PrivateKey key) {
				privateKey = key;
				certificate = store.getCertificate(keyAlias);
				return true;
			}
		} catch (UnrecoverableKeyException e) {
			// Here the store opened but the key did not, so the failure is reported as a password
			// error instead of returning false.
			throw new IOException("Key password incorrect", e);
		} catch (GeneralSecurityException e) {
			LOGGER.warn("Key entry unusable: {}", e.getMessage());
		}
		return false;
	}

	@Override
	public synchronized Certificate getCertificate() {
		return certificate;
	}

	@Override
	public synchronized PrivateKey getPrivateKey() {
		return privateKey;
	}
}

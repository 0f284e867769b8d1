package nl.syrira.core.crypto.impl;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The BouncyCastle provider for the CMS streams: the registered one, else a private instance.
 */
final class BouncyCastle {

	static final Provider PROVIDER = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null
			? Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)
			: new BouncyCastleProvider();

	private BouncyCastle() {
	}
}

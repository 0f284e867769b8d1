package nl.syrira.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * SHA3-256 digest from the BouncyCastle provider, which must be registered; one instance per
 * thread.
 */
public class SHA3 {

	private final MessageDigest digest;

	public SHA3() throws NoSuchAlgorithmException, NoSuchProviderException {
		digest = MessageDigest.getInstance("SHA3-256", "BC");
	}

	public byte[] hash(byte[] input) {
		return digest.digest(input);
	}
}

/*
 * Wraps one SHA-256 MessageDigest, and each hash call digests the whole input and resets it. The
 * instance is unsynchronized and must not be shared between threads.
 */
package nl.syrira.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digest; one instance per thread.
 */
public class SHA256 {

	private final MessageDigest digest;

	public SHA256() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("SHA-256");
	}

	public byte[] hash(byte[] input) {
		return digest.digest(input);
	}
}

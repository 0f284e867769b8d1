/*
 * Hashes with one MessageDigest per instance; digest(data) resets it after each call, so
 * sequential calls are independent.
 */
package nl.dorvolio.syrira.pvm.service.formulas.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * MD5 through the JDK; one instance per thread.
 */
public class MD5Impl implements MD5 {

	private final MessageDigest digest;

	/**
	 * Throws when the runtime offers no MD5 provider.
	 */
	public MD5Impl() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("MD5");
	}

	@Override
	public String hashData(byte[] data) {
		return Hex.encodeHexString(digest.digest(data));
	}
}

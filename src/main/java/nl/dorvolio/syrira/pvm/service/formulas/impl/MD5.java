package nl.dorvolio.syrira.pvm.service.formulas.impl;

/**
 * MD5 digest of bytes as text.
 */
public interface MD5 {

	/**
	 * @return the digest as lower-case hexadecimal text
	 */
	String hashData(byte[] data);
}

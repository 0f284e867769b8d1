package nl.dorvolio.syrira.pvm.service.workingdir.encrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Protects the working files of a run at rest with a key that exists only in memory for the life
 * of this program. The cipher is chosen by the plain file name: the entries that leave in the
 * outgoing zip are protected on the wire by the PVG, so they are written as they are; every other
 * working file is AES encrypted. Encrypted files carry the extension {@value #ENCRYPTED_EXTENSION}.
 */
public final class SessionCipherStreams {

	public static final String ENCRYPTED_EXTENSION = ".enc";

	/** Plain names of the files that the PVG reads from the outgoing zip. */
	private static final Set<String> PVG_PROTECTED = Set.of("pseudonyms.dat", "pseudonyms.pvg");

	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SecretKey SESSION_KEY = createKey();

	private SessionCipherStreams() {
	}

	private static SecretKey createKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, RANDOM);
			return generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No AES available for the working files", e);
		}
	}

	public static String addEncryptedExtension(String fileName) {
		return fileName + ENCRYPTED_EXTENSION;
	}

	public static String removeEncryptedExtension(String fileName) {
		return fileName.endsWith(ENCRYPTED_EXTENSION)
				? fileName.substring(0, fileName.length() - ENCRYPTED_EXTENSION.length())
				: fileName;
	}

	/**
	 * Wraps the sink so that what is written for the given plain file name is stored protected.
	 */
	public static OutputStream cipherEncryptOutputStream(String plainName, OutputStream out) throws IOException {
		if (PVG_PROTECTED.contains(plainName)) {
			return out;
		}
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
	}

	/**
	 * Reads back what cipherEncryptOutputStream wrote for the same plain file name.
	 */
	public static InputStream cipherDecryptInputStream(String plainName, InputStream in) throws IOException {
		if (PVG_PROTECTED.contains(plainName)) {
			return in;
		}
		byte[] iv = new byte[IV_LENGTH];
		new DataInputStream(in).readFully(iv);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
	}

	private static Cipher cipher(int mode, byte[] iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, SESSION_KEY, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException("Working file cipher unavailable", e);
		}
	}
}

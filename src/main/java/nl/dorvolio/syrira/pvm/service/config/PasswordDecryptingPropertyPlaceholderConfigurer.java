package nl.dorvolio.syrira.pvm.service.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * The placeholder configurer of the Spring wiring: fills ${...} from the property files, with every
 * value stored as "encrypted:&lt;text&gt;" decrypted first. The same conversion serves code that
 * reads property files itself ({@link #convertProperties(Properties)}), and {@link #getCrypto()}
 * encrypts what the settings store.
 * <p>
 * Cipher: AES-256/GCM with a random IV per value; the text after "encrypted:" is Base64 of IV and
 * ciphertext. The key is made per installation on first encryption and kept (Base64) in the file
 * {@value #KEY_FILE_NAME} in the app-data folder (appdata.dir of pvm.properties), so values stored
 * by one installation cannot be read with another.
 */
@SuppressWarnings("deprecation")
public class PasswordDecryptingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptingPropertyPlaceholderConfigurer.class);

	public static final String ENCRYPTED_PREFIX = "encrypted:";
	public static final String KEY_FILE_NAME = ".pvm-properties.key";

	/**
	 * Keys whose values the program stores encrypted; the settings encrypt these (besides every
	 * key that names a password).
	 */
	public Collection<String> expectedCryptedKeys = new HashSet<>(
			List.of(PropertiesUtil.PVG_P12PASSWORD, PropertiesUtil.HTTP_PROXY_PASSWORD));

	private final boolean decryptMode;
	private PropertiesUtil propertiesUtil;
	private Crypto crypto;

	/**
	 * A configurer that decrypts.
	 */
	public PasswordDecryptingPropertyPlaceholderConfigurer() {
		this(true);
	}

	/**
	 * @param decryptMode true: "encrypted:" values are decrypted; false: they are left as stored
	 */
	public PasswordDecryptingPropertyPlaceholderConfigurer(boolean decryptMode) {
		this.decryptMode = decryptMode;
	}

	/**
	 * Reads the installation key when there is one, so a damaged key file shows at start-up.
	 */
	@Override
	public void afterPropertiesSet() throws IOException {
		getCrypto().loadKey(false);
	}

	/**
	 * Decrypts the "encrypted:" values of the properties in place. A value that cannot be decrypted
	 * (key file lost, other installation) is logged and left as stored.
	 */
	@Override
	public void convertProperties(Properties props) {
		super.convertProperties(props);
	}

	@Override
	protected String convertProperty(String propertyName, String propertyValue) {
		if (decryptMode && propertyValue != null && propertyValue.startsWith(ENCRYPTED_PREFIX)) {
			try {
				return getCrypto().decrypt(propertyValue.substring(ENCRYPTED_PREFIX.length()));
			} catch (IllegalStateException e) {
				LOGGER.error("Cannot decrypt the value of {}: {}", propertyName, e.getMessage());
			}
		}
		return propertyValue;
	}

	/**
	 * @return the cipher with this installation's key
	 */
	public synchronized Crypto getCrypto() {
		if (crypto == null) {
			if (propertiesUtil == null) {
				propertiesUtil = new PropertiesUtil();
			}
			String appDataDir = propertiesUtil.getAppDataDir();
			if (appDataDir == null) {
				throw new IllegalStateException("No app-data folder (appdata.dir in pvm.properties)");
			}
			crypto = new Crypto(new File(appDataDir, KEY_FILE_NAME));
		}
		return crypto;
	}

	/**
	 * Where the app-data folder comes from; by default a new PropertiesUtil (pvm.properties).
	 */
	public synchronized void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
		this.crypto = null;
	}

	/**
	 * Encrypts and decrypts property values with the key in one key file.
	 */
	public static class Crypto {

		private static final String TRANSFORMATION = "AES/GCM/NoPadding";
		private static final int IV_LENGTH = 12;
		private static final int TAG_BITS = 128;
		private static final SecureRandom RANDOM = new SecureRandom();

		private final File keyFile;
		private SecretKey key;

		Crypto(File keyFile) {
			this.keyFile = keyFile;
		}

		public File getKeyFile() {
			return keyFile;
		}

		/**
		 * @return Base64 text to store after "encrypted:"
		 * @throws IllegalStateException when the key cannot be read or made
		 */
		public String encrypt(String plain) {
			try {
				byte[] iv = new byte[IV_LENGTH];
				RANDOM.nextBytes(iv);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, loadKey(true), new GCMParameterSpec(TAG_BITS, iv));
				byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
				byte[] out = new byte[iv.length + encrypted.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
				return Base64.getEncoder().encodeToString(out);
			} catch (GeneralSecurityException | IOException e) {
				throw new IllegalStateException("Cannot encrypt: " + e.getMessage(), e);
			}
		}

		/**
		 * @param encrypted what {@link #encrypt(String)} gave
		 * @throws IllegalStateException when the text is damaged or was encrypted with another key
		 */
		public String decrypt(String encrypted) {
			try {
				SecretKey secret = loadKey(false);
				if (secret == null) {
					throw new IllegalStateException("Key file " + keyFile + " is missing");
				}
				byte[] in = Base64.getDecoder().decode(encrypted.trim());
				if (in.length < IV_LENGTH) {
					throw new IllegalStateException("Encrypted value too short");
				}
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
				return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
			} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
				throw new IllegalStateException("Cannot decrypt with key " + keyFile + ": " + e, e);
			}
		}

		/**
		 * @param create make the key file when there is none
		 * @return the key, or null when there is no key file and create is false
		 */
		synchronized SecretKey loadKey(boolean create) throws IOException {
			if (key == null && keyFile.isFile()) {
				byte[] bytes = Base64.getDecoder().decode(Files.readString(keyFile.toPath(), StandardCharsets.US_ASCII).trim());
				if (bytes.length != 32) {
					throw new IOException("Key file " + keyFile + " does not hold a 256-bit key");
				}
				key = new SecretKeySpec(bytes, "AES");
			} else if (key == null && create) {
				key = createKeyFile();
			}
			return key;
		}

		private SecretKey createKeyFile() throws IOException {
			byte[] bytes = new byte[32];
			RANDOM.nextBytes(bytes);
			Path dir = keyFile.getAbsoluteFile().getParentFile().toPath();
			Files.createDirectories(dir);
			// a temporary file is readable by its owner only (on POSIX file systems); moved into
			// place whole, without replacing a key file that another instance made meanwhile
			Path temp = Files.createTempFile(dir, ".pvm-key", ".tmp");
			try {
				Files.writeString(temp, Base64.getEncoder().encodeToString(bytes), StandardCharsets.US_ASCII);
				Files.move(temp, keyFile.toPath());
				LOGGER.info("Created the key for encrypted settings: {}", keyFile);
				return new SecretKeySpec(bytes, "AES");
			} catch (FileAlreadyExistsException e) {
				// made by another instance meanwhile: use that one
				return loadKey(false);
			} finally {
				Files.deleteIfExists(temp);
			}
		}
	}
}

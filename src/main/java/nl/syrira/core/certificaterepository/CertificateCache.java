package nl.syrira.core.certificaterepository;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jakarta.xml.bind.JAXBException;

import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trusted-certificate list on disk, in the certificate cache directory (the app-data folder):
 * the active list in use, and a pending list that OTIS served but the user has not confirmed yet.
 * <p>
 * The pending list is kept exactly as OTIS sent it. It becomes active only with its confirmation
 * code, which the OTIS site shows for the list it serves: the decimal digits of the SHA-256 of the
 * list's bytes (taken as an unsigned number), least significant digit first. A code of n digits
 * carries n·log2(10) bits; a code is correct for a number of bits when it is at least
 * ceil(bits·log10(2)) digits long and is the start of that digit string.
 */
public class CertificateCache {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateCache.class);
	/** 2^256 has 78 decimal digits; the 78th is not uniform, so codes use at most 77. */
	private static final int MAX_DIGITS = 77;

	private String certificateCacheDirectory;
	private String activeCacheFile = "otis_active.xml";
	private String pendingCacheFile = "otis_pending.xml";
	private String onlineCheckFile = "otis_checked";
	private int minimumBitsRequired = 32;

	/**
	 * True when there is no active list yet.
	 */
	public boolean isEmpty() {
		File active = file(activeCacheFile);
		return !active.isFile() || active.length() == 0;
	}

	/**
	 * The active list, or null when there is none.
	 */
	public TTPInformation getActiveCache() throws JAXBException {
		return read(file(activeCacheFile));
	}

	public void setActiveCache(TTPInformation ttpInformation) throws JAXBException {
		if (ttpInformation == null) {
			LOGGER.warn("No trusted-certificate list to store as the active list");
			return;
		}
		try {
			write(file(activeCacheFile), TTPInformationXml.toBytes(ttpInformation));
		} catch (IOException e) {
			throw new JAXBException("Cannot write the active trusted-certificate list: " + e.getMessage(), e);
		}
	}

	/**
	 * The pending list, or null when nothing is pending.
	 */
	public TTPInformation getPendingCache() throws JAXBException {
		return read(file(pendingCacheFile));
	}

	public boolean hasPendingChanges() {
		return file(pendingCacheFile).isFile();
	}

	/**
	 * Keeps a list from OTIS, exactly as it was sent, as the pending list.
	 */
	public void setPendingCache(byte[] list) throws IOException {
		write(file(pendingCacheFile), list);
	}

	/**
	 * Forgets the pending list (OTIS serves the active list again).
	 */
	public void clearPendingChanges() throws IOException {
		Files.deleteIfExists(file(pendingCacheFile).toPath());
	}

	/**
	 * Makes the pending list the active one when the code confirms it (see
	 * {@link #setMinimumBitsRequired(int)}); with a wrong code the changes stay pending.
	 */
	public void applyPendingChanges(String confirmationCode) throws JAXBException {
		if (!hasPendingChanges()) {
			LOGGER.info("No pending changes to the trusted-certificate list");
			return;
		}
		if (!isCorrectConfirmationCode(confirmationCode, minimumBitsRequired)) {
			LOGGER.warn("Confirmation code does not match the pending trusted-certificate list; changes stay pending");
			return;
		}
		File pending = file(pendingCacheFile);
		// refuse a pending file that is no longer a valid list
		read(pending);
		try {
			Files.move(pending.toPath(), file(activeCacheFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new JAXBException("Cannot activate the pending trusted-certificate list: " + e.getMessage(), e);
		}
		LOGGER.info("Pending changes to the trusted-certificate list applied");
	}

	/**
	 * True when the code confirms the pending list with at least the given number of bits.
	 */
	public boolean isCorrectConfirmationCode(String code, int bits) {
		String digits = StringUtils.deleteWhitespace(code);
		File pending = file(pendingCacheFile);
		if (StringUtils.isEmpty(digits) || !pending.isFile()) {
			return false;
		}
		try {
			String expected = confirmationCode(Files.readAllBytes(pending.toPath()), MAX_DIGITS);
			return digits.length() >= digitsFor(bits) && expected.startsWith(digits);
		} catch (IOException e) {
			LOGGER.warn("Cannot read the pending trusted-certificate list: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * The first digits of the confirmation code of a list (see the class comment).
	 */
	static String confirmationCode(byte[] list, int digits) {
		String number = new BigInteger(1, DigestUtils.sha256(list)).toString();
		String leastSignificantFirst = StringUtils.rightPad(StringUtils.reverse(number), MAX_DIGITS, '0');
		return leastSignificantFirst.substring(0, Math.min(digits, MAX_DIGITS));
	}

	private static int digitsFor(int bits) {
		return Math.max(1, (int) Math.ceil(bits * Math.log10(2)));
	}

	/**
	 * When the list was last fetched from OTIS (epoch ms), 0 when never.
	 */
	public long getLastOnlineCheck() {
		File stamp = file(onlineCheckFile);
		try {
			return stamp.isFile() ? Long.parseLong(Files.readString(stamp.toPath()).trim()) : 0L;
		} catch (IOException | NumberFormatException e) {
			return 0L;
		}
	}

	public void setLastOnlineCheck(long millis) throws IOException {
		write(file(onlineCheckFile), Long.toString(millis).getBytes(StandardCharsets.US_ASCII));
	}

	private TTPInformation read(File file) throws JAXBException {
		if (!file.isFile()) {
			return null;
		}
		try {
			return TTPInformationXml.parse(Files.readAllBytes(file.toPath()));
		} catch (IOException | XMLValidationException e) {
			throw new JAXBException("Cannot read trusted-certificate list " + file + ": " + e.getMessage(), e);
		}
	}

	private static void write(File file, byte[] content) throws IOException {
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		Files.write(temp.toPath(), content);
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private File file(String name) {
		return new File(certificateCacheDirectory, name);
	}

	public void setCertificateCacheDirectory(String certificateCacheDirectory) {
		this.certificateCacheDirectory = certificateCacheDirectory;
	}

	public void setActiveCacheFile(String activeCacheFile) {
		this.activeCacheFile = activeCacheFile;
	}

	public void setPendingCacheFile(String pendingCacheFile) {
		this.pendingCacheFile = pendingCacheFile;
	}

	/**
	 * The bits that a confirmation code must carry for {@link #applyPendingChanges(String)}
	 * (default 32, ten digits).
	 */
	public void setMinimumBitsRequired(int minimumBitsRequired) {
		this.minimumBitsRequired = minimumBitsRequired;
	}
}

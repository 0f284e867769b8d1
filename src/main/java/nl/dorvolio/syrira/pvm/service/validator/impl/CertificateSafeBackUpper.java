package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for backing up certificates.
 *
 */
class CertificateSafeBackUpper
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateSafeBackUpper.class);

	private final StandardCopyOption[] copyOption;
	/**
	 * Attempts run from 0 to 10, so at most 11 names are tried: the plain back-up name, then
	 * suffixes _1 to _10.
	 */
	private static final int MAXIMUM_ALLOWED_FILE_RENAME_ATTEMPTS = 10;

	CertificateSafeBackUpper()
	{
		// Without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException for an existing
		// back-up, so a different back-up gets a numbered name instead of being overwritten.
		this(new StandardCopyOption[] {});
	}

	/**
	 * @param copyOption
	 * 			which {@link StandardCopyOption} to use when a file can be overwritten
	 */
	CertificateSafeBackUpper(
		StandardCopyOption[] copyOption)
	{
		this.copyOption = copyOption;
	}

	/**
	 * Back up the p12 file in the folder of the back-up file.<br/>
	 * As multiple instances of PVM can run in the same secure folder, certain measures must be taken. <br/>
	 * These measures include:
	 * <ul>
	 *     <li>Making a temporary copy in the secure folder.</li>
	 *     <li>Determining if the back-up-file has already been created by another instance of PVM, before copying the temporary copy.</li>
	 * </ul>
	 * @param certFile
	 * 			p12 certificate file (not back-up file)
	 * @param backupCertFile
	 * 			back-up p12 certificate file
	 */
	void backupSafelyAwareOfMultiplePVMInstances(
		File certFile,
		File backupCertFile) throws IOException
	{
		// The existing back-up is hashed before the copy is made, so later attempts compare
		// against this state.
		String backUpFileSha256Hex = "";
		if (backupCertFile.exists())
		{
			backUpFileSha256Hex = sha256Hex(backupCertFile);
		}

		// Create the temporary file in the same folder as the back-up file, so it can be moved there directly.
		File tempFile = File.createTempFile(".tmp-p12bu-", ".p12", backupCertFile.getParentFile()); // NOSONAR
		// The copy is taken first so the source is read only once, before any move is attempted.
		FileUtils.copyFile(certFile, tempFile);

		int firstAttempt = 0;
		tryMoveFileToBackUpFolder(backupCertFile, tempFile, backUpFileSha256Hex, firstAttempt);
	}

	private String sha256Hex(File file) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(file))
		{
			return DigestUtils.sha256Hex(fis);
		}
	}

	/**
	 * Move a file to a given back-up folder.
	 *
	 * @param tempFile
	 * 		the file to be moved to the back-up directory.
	 */
	private void tryMoveFileToBackUpFolder(
		File backupCertFile,
		File tempFile,
		String backUpFileSha256Hex,
		int attempts) throws IOException
	{
		// When attempts run out, the temporary copy is left in the back-up folder.
		if(attempts > MAXIMUM_ALLOWED_FILE_RENAME_ATTEMPTS)
		{
			LOGGER.warn("Tried renaming back-up file more than {} times, stopped trying.", MAXIMUM_ALLOWED_FILE_RENAME_ATTEMPTS);
			return;
		}
		try
		{
			// Attempt 0 targets the back-up name itself; later attempts add a numbered suffix.
			Path backUpFileName = createNewNameForBackUpFile(backupCertFile, attempts);
			Files.move(tempFile.toPath(), backUpFileName, copyOption);
		}
		catch (FileAlreadyExistsException e)
		{
			// if backup-file is the same sha256 hex, then don't create another back-up file
			String tempFileSha256Hex = sha256Hex(tempFile);
			// Equal content means this back-up already exists, so the copy is dropped. Otherwise
			// the next numbered name is tried.
			if(backUpFileSha256Hex.equals(tempFileSha256Hex))
			{
				LOGGER.info("Back-up file with name '{}' already exists and has same contents as temporary back-up file", backupCertFile.getName());
				boolean fileIsDeleted = Files.deleteIfExists(tempFile.toPath());
				if(!fileIsDeleted)
				{
					LOGGER.warn("Temporary file '{}' was not deleted when it should have been.", tempFile.getAbsolutePath());
				}
			}
			else
			{
				tryMoveFileToBackUpFolder(backupCertFile, tempFile, backUpFileSha256Hex, attempts + 1);
			}
		}
	}

	/**
	 * Inserts the attempt before the last dot, e.g. "a.b.p12" at attempt 3 gives "a.b_3.p12". The
	 * name needs a dot, or substring(-1) throws.
	 */
	private Path createNewNameForBackUpFile(
		File backupCertFile,
		int attempts)
	{
		Path backUpFileName = backupCertFile.toPath();
		if(attempts > 0)
		{
			String targetPathFileName = backupCertFile.getName();
			int targetPathFileExtensionIndex = targetPathFileName.lastIndexOf(".");
			String targetPathFileExtension = targetPathFileName.substring(targetPathFileExtensionIndex);
			String targetPath = targetPathFileName.substring(0, targetPathFileExtensionIndex);
			String newFileName = targetPath + "_" + attempts + targetPathFileExtension;
			backUpFileName = new File(backupCertFile.getParent(), newFileName).toPath();
		}

		return backUpFileName;
	}
}

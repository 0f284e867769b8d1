/*
 * Checks that a keystore file opens with a given password and turns each kind of failure into a
 * configured code, message and fatal flag; a null result means the keystore loaded. When the file
 * is missing, it also walks the configured backup folder and runs the same check on each filtered
 * file with backup scanning off, but only logs which backups load. All checks share one injected
 * Keystore, so loading is serialized on it. The setters must run before validate: otherwise the
 * code, message and fatal fields keep Java's zero values and the collaborators stay null.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.crypto.Keystore;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateKeystoreValidatorImpl implements CertificateValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateKeystoreValidatorImpl.class);

    /**
     * Reported when init returns false or throws a RuntimeException.
     */
    private int codeNotValid;
    private String errorMessageNotValid;
    private boolean fatalNotValid;

    /**
     * Reported when the keystore file cannot be opened (FileNotFoundException), whatever the
     * backups turn out to be.
     */
    private int codeNotFound;
    private String errorMessageNotFound;
    private boolean fatalNotFound;

    /**
     * Reported for any other IOException while loading, which this class treats as a wrong
     * password.
     */
    private int codePasswordIncorrect;
    private String errorMessagePasswordIncorrect;
    private boolean fatalPasswordIncorrect;

    /**
     * Shared by all calls; validate locks on it so concurrent init calls on the same instance
     * cannot interleave.
     */
    private Keystore defaultKeystore;
    private PropertiesUtil propertiesUtil;
    /**
     * Chooses which entries of the backup directory are checked; a null filter lets listFiles
     * return every entry.
     */
    private FilenameFilter filenameFilter;
    private ValidationDescription validationError = null;

    @Override
    public ValidationDescription validate(String keystorePath, String password) {
        // Returns null when the keystore loaded, otherwise the description of the first failure
        // met.
        return validate(keystorePath, password, true);
    }

    /**
     * @param checkBackups
     *            false for a backup itself, so a backup that cannot be opened does not scan the
     *            backup folder again
     */
    private ValidationDescription validate(String keystorePath, String password, boolean checkBackups) {
        // Try-with-resources closes the stream on every path, including the early return from
        // inside the synchronized block.
        try (FileInputStream keystoreInputStream = new FileInputStream(keystorePath)) {
            synchronized (defaultKeystore) {
                // A false result from init is reported the same way as an unchecked failure, as a
                // corrupt keystore.
                if (!defaultKeystore.init(keystoreInputStream, password)) {
                    LOGGER.warn("Found a corrupted keystore with location: {}", keystorePath);
                    return createValidationDescription(codeNotValid, errorMessageNotValid, fatalNotValid);
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.warn("Could not find given keystore on location: {}", keystorePath, e);
            // The backup scan runs before the not-found description is built and does not change
            // it; its results only reach the log.
            if (checkBackups) {
                checkCertificateBackupValidity(password);
            }
            return createValidationDescription(codeNotFound, errorMessageNotFound, fatalNotFound);
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so its catch must stay above this one;
            // every other IOException is reported as a wrong password.
            LOGGER.warn("Password is not correct for keystore with location: {}", keystorePath, e);
            return createValidationDescription(codePasswordIncorrect, errorMessagePasswordIncorrect, fatalPasswordIncorrect);
        } catch (RuntimeException e) {
            // Unchecked failures thrown by init fall back to the corrupt-keystore result.
            LOGGER.warn("Found a corrupted keystore with location: {}", keystorePath, e);
            return createValidationDescription(codeNotValid, errorMessageNotValid, fatalNotValid);
        }
        // Reached only when init returned true.
        return null;
    }

    private ValidationDescription createValidationDescription(int code, String errorMsg, boolean fatal) {
        // Only the code, message and fatal flag are filled; the other text slots get empty
        // strings.
        return new ValidationDescription(code, "", errorMsg, "", "", fatal, "");
    }

    @Override
    public ValidationDescription getValidationError() {
        return validationError;
    }

    /**
     * Loop through all certificates in the backup folder, validate each certificate and log
     * which of them are usable.
     */
    private void checkCertificateBackupValidity(String password) {
        LOGGER.info("Certificate not found checking all backups.");
        File dir = new File(propertiesUtil.getCertificateBackupDir());
        // listFiles returns null when the directory is missing or cannot be read, which the else
        // branch logs.
        File[] certificates = dir.listFiles(filenameFilter);

        if (certificates != null) {
            for (File certificate : certificates) {
                LOGGER.info("###############################################################");
                LOGGER.info("Checking certificate backup: {}", certificate.getName());
                LOGGER.info("Certificate location: {}", certificate.getAbsolutePath());
                // The recursive call passes false, so a backup that is itself missing cannot start
                // another folder scan.
                ValidationDescription validity = validate(certificate.getAbsolutePath(), password, false);
                // Non-fatal failures are logged as usable too; with fatalPasswordIncorrect false,
                // for example, a backup that fails on the password is still listed as valid.
                if (validity == null || !validity.isFatal()) {
                    LOGGER.info("Certificate is valid: {}", certificate.getName());
                }
                LOGGER.info("###############################################################");
            }
        } else {
            LOGGER.warn("No backup could be found in {}", dir.getAbsolutePath());
        }
    }

    public void setDefaultKeystore(Keystore defaultKeystore) {
        this.defaultKeystore = defaultKeystore;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public void setCodeNotValid(int codeNotValid) {
        this.codeNotValid = codeNotValid;
    }

    public void setFatalNotValid(boolean fatalNotValid) {
        this.fatalNotValid = fatalNotValid;
    }

    public void setCodeNotFound(int codeNotFound) {
        this.codeNotFound = codeNotFound;
    }

    public void setFatalNotFound(boolean fatalNotFound) {
        this.fatalNotFound = fatalNotFound;
    }

    public void setCodePasswordIncorrect(int codePasswordIncorrect) {
        this.codePasswordIncorrect = codePasswordIncorrect;
    }

    public void setFatalPasswordIncorrect(boolean fatalPasswordIncorrect) {
        this.fatalPasswordIncorrect = fatalPasswordIncorrect;
    }

    public void setFilenameFilter(FilenameFilter filenameFilter) {
        this.filenameFilter = filenameFilter;
    }

    public void setErrorMessageNotValid(String errorMessageNotValid) {
        this.errorMessageNotValid = errorMessageNotValid;
    }

    public void setErrorMessageNotFound(String errorMessageNotFound) {
        this.errorMessageNotFound = errorMessageNotFound;
    }

    public void setErrorMessagePasswordIncorrect(String errorMessagePasswordIncorrect) {
        this.errorMessagePasswordIncorrect = errorMessagePasswordIncorrect;
    }
}

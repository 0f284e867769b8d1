package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates zip contents by verifying the zip directory.
 *
 * - Fails if any fileName present is not listed as mandatory or optional.
 * - Fails if any mandatory file is not present.
 */
public class UnzippedFileRegexContentValidator implements UnpackedFileValidator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UnzippedFileRegexContentValidator.class);

    private String errorKeyUnexpectedFileInZip = "file.validation.100x.unexpected_file";
    private String errorKeyMissingFileInZip = "file.validation.100x.missing_file";
    private List<FileMatcherExpression> fileMatchers;

    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException, TechErrorException {
        // Each call gets a new session, so results from an earlier directory never carry over.
        ZipContentValidationSession session = validateFilesInDir(unpackedDir);
        session.setZip(packedFile);
        if (session.getErrorKey() != null) {
            LOGGER.info("Validation failure: {} ", session);
        }
        return session.getErrorKey();
    }

    /**
     * To be used for re-checking unpacked directories.
     *
     * @param dir the unpacked dir to check
     * @return validation results
     * @throws TechErrorException if no file matchers are configured
     */
    protected ZipContentValidationSession validateFilesInDir(File dir) throws TechErrorException {
        final ZipContentValidationSession session = prepareForValidation();

        // Only names directly in dir are matched; a subdirectory is matched by its name and its
        // contents are not checked.
        String[] namesInDir = dir.list();
        // A dir that cannot be listed is treated as empty rather than failing.
        if (namesInDir != null) {
            for (String entryName : namesInDir) {
                session.matchContents(entryName);
            }
        }
        // Runs after every name is matched, since a mandatory file can appear anywhere in the
        // listing.
        session.allMandatoryFilesPresent();
        return session;
    }

    protected ZipContentValidationSession prepareForValidation() throws TechErrorException {
        // A missing or empty matcher list is a configuration error, raised on every validate call
        // rather than at setup.
        if (fileMatchers == null || fileMatchers.isEmpty()) {
            // technical / configuration error:
            throw new TechErrorException("A list of file matching expressions must be configured.");
        }
        return new ZipContentValidationSession(fileMatchers, errorKeyUnexpectedFileInZip, errorKeyMissingFileInZip);
    }

    /**
     * errorkey used in case a zip file contains a filename not matched by any of the
     * file matchers
     *
     * @param errorKeyUnexpectedFileInZip
     */
    public void setErrorKeyUnexpectedFileInZip(String errorKeyUnexpectedFileInZip) {
        this.errorKeyUnexpectedFileInZip = errorKeyUnexpectedFileInZip;
    }

    /**
     * errorkey used in case a zip file doesn't contain a file for one of the mandatory
     * file matchers
     *
     * @param errorKeyMissingFileInZip
     */
    public void setErrorKeyMissingFileInZip(String errorKeyMissingFileInZip) {
        this.errorKeyMissingFileInZip = errorKeyMissingFileInZip;
    }

    /**
     * The file matching expressions used to check the directory contents
     */
    public void setFileMatchers(List<FileMatcherExpression> fileMatchers) {
        this.fileMatchers = fileMatchers;
    }

}

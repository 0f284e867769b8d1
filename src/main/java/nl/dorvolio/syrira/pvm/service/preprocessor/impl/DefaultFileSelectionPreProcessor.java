package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some checks are very technical - eg. is a directory empty. This is always an error
 * and can be checked with a standard check. These checks are implemented in this class
 * by default.
 */
public class DefaultFileSelectionPreProcessor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFileSelectionPreProcessor.class);

    /**
     * The empty-directory check is the default only until setValidators replaces the whole list.
     */
    protected List<FileValidator> validators = new LinkedList<FileValidator>() {{
        add(new EmptyDirectoryFileValidator());
    }};
    protected String errorKey = "preprocess.validation.general.message";

    /**
     * Validators run in list order and the first non-null key wins, so later validators never see
     * a file an earlier one rejected.
     */
    public String preProcess(File file) {
        for (FileValidator validator : validators) {
            String validationResult = runValidator(file, validator);
            if (validationResult != null) {
                return validationResult;
            }
        }
        return null;
    }

    // Run validation, generates logs and errors on unexpected exceptions
    private String runValidator(File file, FileValidator validator) {
        try {
            String result = validator.validate(file);
            if (result != null) {
                return result;
            }
        } catch (IOException | TechErrorException | RuntimeException e) {
            LOGGER.warn("Exception during validation: {}", e.getMessage(), e);
            return errorKey;
        }
        return null;
    }
}

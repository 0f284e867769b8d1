/*
 * Passes only a path that exists and is not a directory; every other case returns one configurable
 * message key.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistsFileValidator implements FileValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExistsFileValidator.class);

    private String errorKeyFileNotExists = "preprocess.validation.file.not.exists";

    @Override
    public String validate(File file) throws IOException, TechErrorException {
        // A directory fails here with the same key as a missing path, so callers cannot tell the
        // two apart.
        if (!file.exists() || file.isDirectory()) {
            return errorKeyFileNotExists;
        }

        return null;
    }

    public void setErrorKeyFileNotExists(String errorKeyFileNotExists) {
        this.errorKeyFileNotExists = errorKeyFileNotExists;
    }
}

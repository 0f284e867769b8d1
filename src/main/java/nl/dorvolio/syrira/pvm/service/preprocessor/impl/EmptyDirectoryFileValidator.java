/*
 * Flags a selected directory that holds no regular files by returning a message key. A null file
 * or anything that is not a directory passes with null.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyDirectoryFileValidator implements FileValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmptyDirectoryFileValidator.class);

    private String errorKeyFileIsEmptyDirectory = "preprocess.validation.file.empty.directory";

    @Override
    public String validate(File file) throws IOException, TechErrorException {
        if (file == null)
            return null;

        if (file.isDirectory()) {
            // Only regular files count, so a directory holding only subdirectories is treated as
            // empty.
            File[] files = file.listFiles(File::isFile);
            if (files.length < 1) {
                LOGGER.debug("Empty directory selected");
                return errorKeyFileIsEmptyDirectory;
            }
        }

        return null;
    }
}

package nl.dorvolio.syrira.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;

/**
 * Implementations should validate a single file. When validation fails, either throw an
 * exception or return an error message.
 */
public interface FileValidator
{
    /**
     * Returns null when the file is valid; any non-null value is an error key.
     */
    String validate(File file) throws IOException, TechErrorException;
}

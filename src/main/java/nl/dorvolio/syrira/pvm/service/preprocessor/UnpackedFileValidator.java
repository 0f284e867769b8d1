/*
 * Contract for checking an unpacked directory alongside the packed file it came from; the shown
 * implementations return an error key, or null when valid.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;

public interface UnpackedFileValidator
{
    String validate(File packedFile, File unpackedDir) throws IOException, TechErrorException;
}

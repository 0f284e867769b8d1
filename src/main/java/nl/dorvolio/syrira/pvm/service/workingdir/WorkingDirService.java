/*
 * Manages a per-run working directory: creating it, deleting it and leftovers from earlier runs,
 * and unpacking zip archives into a subdirectory of it.
 */
package nl.dorvolio.syrira.pvm.service.workingdir;

import java.io.File;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;

/**
 * Service to get working directories.
 */
public interface WorkingDirService {

    void clean() throws TechErrorException;

    File getWorkingDir() throws TechErrorException;

    void cleanAbandonedWorkingDirs() throws TechErrorException;

    void unpackZipFile(File zipFile) throws IOException;

    File getUnpackDir();

}

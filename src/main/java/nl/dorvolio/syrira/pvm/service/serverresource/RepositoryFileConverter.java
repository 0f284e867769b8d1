/*
 * Maps a repository path string to a local File.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.File;

public interface RepositoryFileConverter {
	File getFileForPath(String path);
}

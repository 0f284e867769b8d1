/*
 * Tests WorkingDirServiceImpl.unpackZipFile on a zip whose folder entry "data/" comes after one
 * file in that folder and before another. Both files must end up under the unpack directory, so
 * meeting a folder that already exists must not end the unpacking.
 */
package nl.dorvolio.syrira.pvm.service.workingdir.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkingDirServiceImplTest {

	@TempDir
	Path dir;

	@Test
	void aFolderEntryAfterTheFilesInItDoesNotStopTheUnpacking() throws Exception {
		File zip = dir.resolve("levering.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			entry(out, "data/a.txt", "A");
			// A name ending in "/" marks a directory entry; by this point unpacking data/a.txt has
			// already created the folder.
			out.putNextEntry(new ZipEntry("data/"));
			out.closeEntry();
			entry(out, "data/b.txt", "B");
		}
		WorkingDirServiceImpl service = new WorkingDirServiceImpl();
		service.setWorkingDirectory(dir.resolve("work").toString());
		// Called by hand, as a Spring container would after the setters, so the service is
		// initialised before unpacking.
		service.afterPropertiesSet();

		service.unpackZipFile(zip);

		assertEquals("A", Files.readString(service.getUnpackDir().toPath().resolve("data/a.txt")));
		assertEquals("B", Files.readString(service.getUnpackDir().toPath().resolve("data/b.txt")));
	}

	private static void entry(ZipOutputStream out, String name, String text) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}

/*
 * Runs PVGServiceImpl.sendViaPvg against small shell scripts written into the temp folder. It
 * checks that the outgoing file path reaches the script as a single argument and that a script
 * producing much output still lets the send finish. The scripts need a POSIX shell.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sending through the PVG as an outside batch program (a shell script here) that gets the outgoing
 * file.
 */
class PVGServiceImplTest {

	@TempDir
	Path dir;

	@Test
	void pathsWithSpacesReachTheBatchFileWhole() throws Exception {
		File outgoing = outgoing("uit gaand/data.zip.enc");
		// The script writes each argument on its own line into args.txt beside itself, so a single
		// line equal to the full path shows the path with spaces arrived as one argument.
		send(batchFile("pvg map/pvg.sh", "printf '%s\\n' \"$@\" > \"$(dirname \"$0\")/args.txt\""), outgoing);
		assertEquals(List.of(outgoing.getPath()), Files.readAllLines(dir.resolve("pvg map/args.txt")));
	}

	@Test
	void aBatchFileThatWritesMuchOutputDoesNotHangTheSending() throws Exception {
		File batchFile = batchFile("pvg.sh", "head -c 200000 /dev/zero | tr '\\0' x; echo klaar >&2");
		// The script writes 200000 bytes to stdout and a line to stderr; the timeout runs the send
		// in another thread and fails the test after 30 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> send(batchFile, outgoing("data.zip.enc")));
	}

	private void send(File batchFile, File outgoing) throws Exception {
		PVGServiceImpl service = new PVGServiceImpl();
		service.setBatchFileLocation(batchFile.getPath());
		service.sendViaPvg(outgoing);
	}

	private File batchFile(String name, String command) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		// Ends with exit 0 so the script itself never reports failure.
		Files.writeString(file, "#!/bin/sh\n" + command + "\nexit 0\n");
		file.toFile().setExecutable(true);
		return file.toFile();
	}

	private File outgoing(String name) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, "zip").toFile();
	}
}

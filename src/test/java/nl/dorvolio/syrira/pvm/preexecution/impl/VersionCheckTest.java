/*
 * Tests VersionCheck against a local HTTP server that answers on /version with the contents of
 * version/version.properties in the temporary folder. Before each test a translator is loaded from
 * translate.properties, the installed version is set to 1.0.0, and the check URL points at the
 * server's port. The tests cover exit-always mode, first with an equal and then with a newer
 * mandatory version, and a refused connection. Each test rewrites the service answer through
 * setService before calling execute.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcessor;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

class VersionCheckTest {

	@TempDir
	Path temp;

	private HttpServer server;
	private final Translator translator = new Translator();
	private final VersionCheck check = new VersionCheck();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, which the URL below reads back from the
		// server's address.
		server = StandInServer.start(0, temp.toFile());
		translator.setTranslationsResource(new ClassPathResource("translate.properties"));
		translator.initializeTranslations();
		check.setTranslator(translator);
		check.setCurrentPvmVersion("1.0.0");
		check.setServiceVersionCheckUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/version");
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void versionCheckOnlyExitsZeroWhenUpToDateAnd41ForANewerMandatoryVersion() throws Exception {
		// In this mode even an up-to-date version gives a fatal result, so the application exits
		// after the check.
		check.setExitAlwaysMode(true);
		// The service reports 1.0.0, equal to the installed version, so the check ends with the
		// zero-exit code and not the new-version code.
		setService("newest.version=1.0.0\nnewest.mandatory=true\n");
		ProcessResult upToDate = check.execute();
		assertTrue(upToDate.isFatal());
		assertEquals(PreExecutionProcessor.PROCESSING_ERROR_EXIT_ZERO, upToDate.getReturnCode());

		// 1.0.10 is newer than the installed 1.0.0 and is mandatory, which gives the new-version
		// exit code and the mandatory message.
		setService("newest.version=1.0.10\nnewest.mandatory=true\n");
		ProcessResult newer = check.execute();
		assertTrue(newer.isFatal());
		assertEquals(AppExitCode.EXIT_CODE_NEW_VERSION.value(), newer.getReturnCode());
		assertEquals(translator.getText("version.check.nomatch.mandatory"), newer.getMessage());
	}

	@Test
	void connectionErrorOnlyWarns() throws Exception {
		int closedPort;
		// The socket is closed when the block ends, so nothing is listening on the port the URL
		// then uses, and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		check.setServiceVersionCheckUrl("http://127.0.0.1:" + closedPort + "/version");
		ProcessResult result = check.execute();
		assertFalse(result.isFatal());
		// A refused connection gives a non-fatal warning that names the host. The message is
		// passed as the failure text so a mismatch shows it.
		assertTrue(result.getMessage().contains("127.0.0.1"), result.getMessage());
	}

	private void setService(String settings) throws Exception {
		// The subfolder has to be created first, and each call overwrites the previous answer.
		Path file = temp.resolve("version/version.properties");
		Files.createDirectories(file.getParent());
		Files.writeString(file, settings);
	}
}

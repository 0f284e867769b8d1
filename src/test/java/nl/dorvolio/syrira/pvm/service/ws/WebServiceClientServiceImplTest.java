/*
 * Tests WebServiceClientServiceImpl in console mode, built from the bean definitions of
 * pvm-application.xml with propertiesUtil replaced to use a temporary app-data folder, against a
 * local HttpServer from StandInServer. setUp writes the server's update folder, redirects
 * System.out to a buffer and points the client at the server and at a not-yet-existing update zip.
 * tearDown restores both standard streams, stops the server and destroys the singletons. The tests
 * cover activation with a wrong and then a right code pair, an update fetched only on a version
 * change, a stopped server and the blocked status. The blocked case runs main in a child JVM
 * because the client ends that process.
 */
package nl.dorvolio.syrira.pvm.service.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import nl.dorvolio.syrira.pvm.core.PvmConfiguration;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.binary.BinaryConfigurationService;
import nl.dorvolio.syrira.pvm.util.ApplicationStatus;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Activation and update check through the beans of pvm-application.xml (only those of the update
 * part, with the app-data folder in a temporary folder) against the stand-in update service, in
 * console mode.
 */
class WebServiceClientServiceImplTest {

	@TempDir
	File temp;

	private HttpServer server;
	private String url;
	private File update;
	private File updateZip;
	private File appData;
	private DefaultListableBeanFactory beans;
	private WebServiceClientServiceImpl client;
	private BinaryConfigurationService binary;
	private Translator translator;
	/**
	 * Captures everything the client prints; the two fields below keep the JVM-wide streams so
	 * tearDown can put them back.
	 */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private final InputStream stdin = System.in;

	@BeforeEach
	void setUp() throws Exception {
		server = StandInServer.start(0, new File(temp, "standin"));
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
		update = new File(temp, "standin/update");
		Files.createDirectories(new File(update, "files/conf").toPath());
		// K-100 with A-200 is the pair the activation test expects the server to accept.
		Files.writeString(new File(update, "codes.properties").toPath(), "K-100=A-200\n");
		Files.writeString(new File(update, "version.txt").toPath(), "1\n");
		// The update zip is expected to hold the contents of files/ without that prefix, so this
		// file shows up as conf/notes.txt.
		Files.writeString(new File(update, "files/conf/notes.txt").toPath(), "eerste");
		appData = new File(temp, "appdata");
		appData.mkdirs();
		// Not created here; tests check that it stays absent whenever no update should be fetched.
		updateZip = new File(temp, "update.zip");

		// A fresh factory per test, so no bean state carries over between tests.
		beans = beans(appData);
		client = beans.getBean("wsClientService", WebServiceClientServiceImpl.class);
		binary = beans.getBean("binaryConfigurationService", BinaryConfigurationService.class);
		translator = beans.getBean("translator", Translator.class);
		client.setConsoleApp(true);
		client.setUpdateZip(updateZip);
		// Replaces the configured default URI with the local server's.
		client.setDefaultUri(url);
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void tearDown() {
		System.setOut(stdout);
		System.setIn(stdin);
		server.stop(0);
		// Releases this test's beans so the next test starts from new ones.
		beans.destroySingletons();
	}

	@Test
	void activationAsksAgainAfterTheServersErrorAndStoresTheConfigurationOfARightPair() throws Exception {
		// piped, as from a script: all lines at once
		System.setIn(new ByteArrayInputStream("K-100\nA-999\nK-100\nA-200\n".getBytes(StandardCharsets.UTF_8)));

		// All four input lines are available at once: the first pair is refused, the client asks
		// again, and the second pair is accepted.
		client.startup();

		String text = console.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains(translator.getText("ws.error.title")
				+ ": Onbekende combinatie van afsluitercode en activeringscode."), text);
		// Splitting on the prompt gives one more part than there are prompts, so a count of 2
		// means the activation code was asked for exactly twice.
		assertEquals(2, text.split(translator.getText("activationCodeView.label.activationCode") + ": ").length - 1);
		PvmConfiguration config = binary.readConfigurationFromBinary();
		assertEquals("K-100", config.getClientCode());
		assertEquals("1", config.getVersion());
		// The stored file name follows the version in version.txt, 1 here.
		assertEquals("pvm-update-1.zip", config.getFilename());
		assertEquals(url, config.getUrl());
		assertEquals("eerste", entry(updateZip, "conf/notes.txt"));
	}

	@Test
	void checkClientCodeFetchesTheUpdateOnlyWhenTheServersVersionDiffers() throws Exception {
		// The stored version, 1, matches the server's version.txt.
		binary.saveConfigurationToBinary(new PvmConfiguration("K-100", "pvm-update-1.zip", "1", url));

		// With equal versions, only the current file name comes back and nothing is downloaded.
		assertEquals(List.of("pvm-update-1.zip"), client.checkClientCode());
		assertFalse(updateZip.exists());

		Files.writeString(new File(update, "version.txt").toPath(), "2\n");
		Files.writeString(new File(update, "files/conf/notes.txt").toPath(), "tweede");

		// After the change, the new name, the new zip content and the stored version all follow
		// version 2.
		assertEquals(List.of("pvm-update-2.zip"), client.checkClientCode());
		assertEquals("tweede", entry(updateZip, "conf/notes.txt"));
		assertEquals("2", binary.readConfigurationFromBinary().getVersion());
	}

	@Test
	void checkClientCodeWithoutServerSaysThereIsNoConnection() {
		binary.saveConfigurationToBinary(new PvmConfiguration("K-100", "pvm-update-1.zip", "1", url));
		// Stopped before the call, so the connection fails.
		server.stop(0);

		// An empty list, not null, together with the no-connection message on the console.
		assertEquals(List.of(), client.checkClientCode());
		assertTrue(console.toString(StandardCharsets.UTF_8).contains(translator.getText("ws.url.no.connection")));
		assertFalse(updateZip.exists());
	}

	/**
	 * An unreadable status counts as not blocked; a blocked PVM on the console says so there (no
	 * dialog, so it also runs headless) and stops with 0.
	 */
	@Test
	void blockedStatusOnTheConsoleAndUnreadableStatus() throws Exception {
		Files.write(new File(appData, "pvm-status.bin").toPath(), new byte[] { 0, 3, 'x', 'y', 'z' });
		// With no saved configuration in this test, the expected result is null rather than an
		// empty list.
		assertNull(client.checkClientCode());

		// Saved in appData, which is passed to the child JVM as its argument so it reads this
		// status.
		binary.saveApplicationStatusToBinary(ApplicationStatus.BLOCKED);
		// Same java binary and class path, headless with logs in temp; stderr goes to a file so an
		// unread error pipe cannot fill up and stall the child.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dpvm.log.dir=" + temp, "-cp", System.getProperty("java.class.path"),
				WebServiceClientServiceImplTest.class.getName(), appData.getPath())
				.redirectError(new File(temp, "stderr.txt")).start();
		// Reads stdout to the end before waitFor, so a full output pipe cannot block the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// main exits with 3 if checkClientCode returns, so exit code 0 shows the client itself
		// ended the JVM.
		assertEquals(0, process.waitFor(), out);
		assertTrue(out.contains(translator.getText("ws.url.app.blocked")), out);
	}

	/**
	 * The blocked run of the test above, in its own JVM since the client ends it.
	 */
	public static void main(String[] args) {
		WebServiceClientServiceImpl client = beans(new File(args[0])).getBean("wsClientService",
				WebServiceClientServiceImpl.class);
		client.setConsoleApp(true);
		client.checkClientCode();
		System.exit(3);
	}

	/**
	 * The beans of pvm-application.xml, made when asked for, with the app-data folder set.
	 */
	private static DefaultListableBeanFactory beans(File appData) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
		// Skips XML schema validation while loading.
		reader.setValidating(false);
		reader.loadBeanDefinitions("classpath:META-INF/pvm-application.xml");
		// A bare DefaultListableBeanFactory does not evaluate #{...} expressions without this
		// resolver, which an application context would otherwise set.
		factory.setBeanExpressionResolver(new StandardBeanExpressionResolver());
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(appData.getPath());
		// Dropping the definition and registering the ready instance under the same name makes
		// beans that refer to propertiesUtil get this one, with the temporary app-data folder.
		factory.removeBeanDefinition("propertiesUtil");
		factory.registerSingleton("propertiesUtil", propertiesUtil);
		return factory;
	}

	private static String entry(File zip, String name) throws IOException {
		// try-with-resources closes the zip once the entry has been read.
		try (ZipFile file = new ZipFile(zip)) {
			return new String(file.getInputStream(file.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

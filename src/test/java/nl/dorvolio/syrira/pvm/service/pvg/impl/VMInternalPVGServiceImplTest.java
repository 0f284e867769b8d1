/*
 * Sends a small zip through VMInternalPVGServiceImpl, which here runs a PVG main class from a jar
 * built per test, to a receiver run by StandInServer on a free local port. Each test gets a new
 * server, app-data files naming the receiver URL, a working folder, and pvg properties created
 * once these are in place. Deliveries land as .syrira files in the receiver folder; a refused one
 * is kept in the not-sent folder, read back as a SyriRaFile and sent again with ResendServiceImpl.
 * A PVG whose entry point throws checks how that failure is reported.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.resend.ResendServiceImpl;
import nl.dorvolio.syrira.pvm.service.resend.SyriRaFile;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.WorkingDirServiceImpl;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.core.util.messagesender.HttpClientMessageSender;
import nl.syrira.domains.generic.pvm.Pvg;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Sending through the PVG (the stand-in jar, loaded as VMInternalPVGServiceImpl loads it) to the
 * stand-in receiver, keeping a refused message in the not-sent folder and sending it again.
 */
class VMInternalPVGServiceImplTest {

	@TempDir
	File temp;

	private HttpServer server;
	private String receiverUrl;
	private File receiver;
	private File notSent;
	private PropertiesUtil propertiesUtil;
	private File outgoing;

	@BeforeEach
	void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back for the receiver URL; received files
		// are stored below temp/standin.
		server = StandInServer.start(0, new File(temp, "standin"));
		receiverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/receiver";
		receiver = new File(temp, "standin/receiver");
		notSent = new File(temp, "notsent");
		File appData = new File(temp, "appdata");
		appData.mkdirs();
		// The internal properties written next point the sending at this test's receiver URL.
		Files.writeString(new File(appData, PropertiesUtil.USER_PROPERTIES).toPath(), "pvg.p12file=$P12_PATH\n");
		Files.writeString(new File(appData, PropertiesUtil.INTERNAL_PROPERTIES).toPath(),
				"pvg.receiver.url=" + receiverUrl + "\n");

		WorkingDirServiceImpl workingDirService = new WorkingDirServiceImpl();
		workingDirService.setWorkingDirectory(new File(temp, "work").getPath());
		// Outside Spring, afterPropertiesSet must be called by hand before the working folder is
		// used.
		workingDirService.afterPropertiesSet();
		propertiesUtil = new PropertiesUtil();
		propertiesUtil.setWorkingDirService(workingDirService);
		propertiesUtil.setAppDataDirectory(appData.getPath());
		propertiesUtil.setNotSendDirectory(notSent.getPath());
		// Comes last, once the working, app-data and not-sent folders are set and the property
		// files written.
		propertiesUtil.createPvgProperties(null);

		outgoing = new File(workingDirService.getWorkingDir(), "data.zip.enc");
		// A zip with a data entry and a pseudonym entry, shaped like the packed file of a
		// processing run.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outgoing))) {
			zip.putNextEntry(new ZipEntry("pseudonyms.dat"));
			zip.write("payload".getBytes());
			zip.putNextEntry(new ZipEntry("pseudonyms.pvg"));
			zip.write("1;abc\n".getBytes());
		}
	}

	@AfterEach
	void tearDown() {
		// Stops at once, with no delay, freeing the port between tests.
		server.stop(0);
	}

	@Test
	void deliversToEveryDestination() throws Exception {
		WizardState state = new WizardState();

		assertEquals(AppExitCode.EXIT_CODE_SUCCESS,
				pvgService(Pvg.class, "A", "B").sendToDestinations(outgoing.getPath(), state));

		assertEquals(1, state.getSendingResult());
		Set<String> destinations = new TreeSet<>();
		// Each delivery is itself a zip holding the outgoing file under its own name with the same
		// bytes, and its metadata names one destination.
		for (File delivery : files(receiver)) {
			SyriRaFile message = new SyriRaFile(delivery);
			destinations.add(message.getDestination());
			assertEquals(outgoing.getName(), message.getOriginalFilename());
			try (ZipFile zip = new ZipFile(delivery)) {
				assertArrayEquals(Files.readAllBytes(outgoing.toPath()),
						zip.getInputStream(zip.getEntry(outgoing.getName())).readAllBytes());
			}
		}
		// Both destinations reached, and nothing kept as not sent.
		assertEquals(Set.of("A", "B"), destinations);
		assertEquals(List.of(), files(notSent));
	}

	@Test
	void refusedMessageIsKeptAndResent() throws Exception {
		// While a file named refuse exists in the receiver folder the server answers 503, as the
		// first resend below shows; it has no .syrira ending, so files() never counts it.
		File refuse = new File(receiver, "refuse");
		receiver.mkdirs();
		refuse.createNewFile();
		WizardState state = new WizardState();

		assertEquals(AppExitCode.EXIT_CODE_UPLOADING_ERR,
				pvgService(Pvg.class, "A").sendToDestinations(outgoing.getPath(), state));

		assertEquals(2, state.getSendingResult());
		// The uploading message names the not-sent folder by its canonical path.
		assertEquals(notSent.getCanonicalPath(), state.getUploadingMsg());
		List<File> kept = files(notSent);
		assertEquals(1, kept.size());
		SyriRaFile message = new SyriRaFile(kept.get(0));
		assertEquals(outgoing.getName(), message.getOriginalFilename());
		assertEquals("A", message.getDestination());
		// The size stored in the message must equal the kept file's length on disk.
		assertEquals(kept.get(0).length(), message.getSize());
		assertNotNull(message.getProcessingDate());

		// A sender wired by hand to the same receiver URL, for the resend service to use.
		HttpClientMessageSender sender = new HttpClientMessageSender();
		sender.setHttpProxyClient(new HttpProxyClient());
		sender.setReceiverUrl(receiverUrl);
		ResendServiceImpl resendService = new ResendServiceImpl();
		resendService.setHttpClientMessageSender(sender);

		resendService.send(message);
		// Still refused, the first resend records 503 on the message; after refuse is deleted the
		// same message gets 200 and the receiver holds one file byte-equal to the kept one.
		assertEquals(503, message.getHttpResponse());

		refuse.delete();
		resendService.send(message);
		assertEquals(200, message.getHttpResponse());
		List<File> received = files(receiver);
		assertEquals(1, received.size());
		assertArrayEquals(Files.readAllBytes(kept.get(0).toPath()), Files.readAllBytes(received.get(0).toPath()));
	}

	@Test
	void reportsTheExceptionOfThePvg() throws Exception {
		WizardState state = new WizardState();

		// The TechErrorException must carry the PVG's own exception message.
		TechErrorException e = assertThrows(TechErrorException.class,
				() -> pvgService(FailingPvg.class, "A").sendToDestinations(outgoing.getPath(), state));

		assertTrue(e.getMessage().contains("no route to A"), e.getMessage());
		assertEquals(4, state.getSendingResult());
	}

	/**
	 * A PVG whose entry point throws.
	 */
	public static class FailingPvg {
		/**
		 * Named as the main class by pvgService; it throws on every call.
		 */
		public static int goPVG(String[] args) {
			throw new IllegalStateException("no route to A");
		}
	}

	/**
	 * The sender as the program wires it, with the given main class packed alone in
	 * baseDir/dist/pvg.jar, as the build packs the PVG stand-in.
	 */
	private VMInternalPVGServiceImpl pvgService(Class<?> mainClass, String... destinationNames) throws IOException {
		File baseDir = new File(temp, "pvg");
		File dist = new File(baseDir, VMInternalPVGServiceImpl.DEFAULT_LIB_DIR);
		dist.mkdirs();
		// The name after the last dot, e.g. "Pvg" or "VMInternalPVGServiceImplTest$FailingPvg";
		// every class file in the package folder starting with it is packed, so nested classes of
		// the main class come along.
		String name = mainClass.getName().substring(mainClass.getName().lastIndexOf('.') + 1);
		// The compiled location of the main class's code source plus its package path.
		Path classFolder = Path.of(mainClass.getProtectionDomain().getCodeSource().getLocation().getPath(),
				mainClass.getPackageName().replace('.', '/'));
		// Rewritten on each call, below the base dir given to the service.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dist, "pvg.jar")))) {
			for (File classFile : classFolder.toFile().listFiles((dir, file) -> file.startsWith(name))) {
				jar.putNextEntry(new JarEntry(mainClass.getPackageName().replace('.', '/') + "/" + classFile.getName()));
				jar.write(Files.readAllBytes(classFile.toPath()));
			}
		}
		// Destinations carry only a name; FixedDestinationsProvider hands this list to the
		// service.
		List<Destination> destinations = new ArrayList<>();
		for (String destinationName : destinationNames) {
			Destination destination = new Destination();
			destination.setName(destinationName);
			destinations.add(destination);
		}
		FixedDestinationsProvider destinationsProvider = new FixedDestinationsProvider();
		destinationsProvider.setDestinations(destinations);

		VMInternalPVGServiceImpl service = new VMInternalPVGServiceImpl();
		service.setBaseDir(baseDir.getPath());
		service.setPvgMainClassName(mainClass.getName());
		service.setDestinationsProvider(destinationsProvider);
		service.setPropertiesUtil(propertiesUtil);
		return service;
	}

	private static List<File> files(File folder) {
		// Only .syrira files; a missing folder gives null from listFiles and so an empty list,
		// e.g. notSent when nothing was kept.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".syrira"));
		return files == null ? List.of() : List.of(files);
	}
}

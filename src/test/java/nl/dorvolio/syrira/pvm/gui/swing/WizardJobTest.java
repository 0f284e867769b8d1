/*
 * Drives the real Swing wizard end to end in a child JVM (Run) against a StandInServer on a free
 * port, and separately checks in-process how screen 2 handles a processor that throws.
 * runWizardAndFinish writes app-data properties, a p12, a jar holding the Pvg classes and an
 * 80-column record file into the temp folder. It then starts Run with that folder, the server port
 * and the input mode, and judges the run from the exit code, run.log and the files the server
 * received. Run's main ends with System.exit(99) unless Finish exits first, so a success code
 * shows that Finish ended the JVM. AppExit is a shared singleton that resetExitCode clears after
 * each test.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.AppExit;
import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.swing.screen2.Screen2FileProcessingDescriptor;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.crypto.impl.TestKeys;
import nl.syrira.domains.generic.pvm.Pvg;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * The wizard as a user runs it (needs a display; CI runs under Xvfb). Finish ends the program with
 * System.exit, so the wizard runs in a JVM of its own ({@link Run}): "guiController" of
 * META-INF/pvm-application.xml with its app-data folder in a temporary folder, the stand-in server
 * for the trusted list, the version check and the receiver, and the PVG stand-in packed as the
 * build packs it.
 */
class WizardJobTest {

	@TempDir
	Path dir;

	@AfterEach
	void resetExitCode() {
		// The in-process test leaves EXIT_CODE_TECH_ERR in the AppExit singleton; resetting it
		// keeps that value from leaking into other tests in the same JVM.
		AppExit.instance().setExitCode(AppExitCode.EXIT_CODE_UNDEFINED);
	}

	@Test
	void chosenRecordFileIsProcessedConfirmedSentAndFinishEndsWithTheRunsExitCode() throws Exception {
		runWizardAndFinish("record file");
	}

	/** A GDPR request is handed to the controller before any file was chosen, as the GDPR tab does. */
	@Test
	void gdprRequestIsCheckedProcessedAndSentLikeAChosenFile() throws Exception {
		runWizardAndFinish("gdpr");
	}

	/**
	 * Both wizard tests share this path; input is passed to Run, which treats "gdpr" as the GDPR
	 * route and any other text as choosing data.txt on screen 1.
	 */
	private void runWizardAndFinish(String input) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Port 0 lets the OS pick a free port, which is read back through getAddress for
		// internal.properties and for the child's arguments.
		HttpServer standIn = StandInServer.start(0, dir.resolve("standin").toFile());
		Process wizard;
		try {
			Path appdata = Files.createDirectories(dir.resolve("appdata"));
			KeyPair keys = TestKeys.rsa();
			Path p12 = dir.resolve("mijn.p12");
			// The keystore password here must match pvg.p12password in user.properties so that the
			// wizard can open the certificate.
			Files.write(p12, TestKeys.p12(keys, TestKeys.selfSigned("CN=Praktijk,C=NL", keys), "wachtwoord"));
			// an older file, so screen 1 shows no notice about a new certificate
			Files.setLastModifiedTime(p12, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
			Files.writeString(appdata.resolve("user.properties"), "pvg.p12file=" + p12 + "\npvg.p12password=wachtwoord\n");
			Files.writeString(appdata.resolve("destinations.properties"), "1.name=ONTVANGER_A\n1.checked=true\n1.editable=true\n");
			// Points the receiver at the local server's /receiver path, where the delivered
			// .syrira file is later looked for.
			Files.writeString(appdata.resolve("internal.properties"), "pvg.destination=SYRIRA\npvg.receiver.url=http://127.0.0.1:"
					+ standIn.getAddress().getPort() + "/receiver\n");
			// Packed under pvg/dist because Run sets pvg.directory to dir/pvg.
			packPvg(dir.resolve("pvg/dist/pvg.jar"));
			// Three records, each right-padded to 80 characters and ended with CRLF, written as
			// ISO-8859-1; screen 3 must report them as checked without errors.
			Files.writeString(dir.resolve("data.txt"), record("01" + "301" + "0100" + "5501" + "20250101")
					+ record("02" + "123456782" + "19800101" + "1" + StringUtils.rightPad("Jansen", 25) + "CIZ " + "20240101" + "VV4" + "0011")
					+ record("99" + "0000001"), StandardCharsets.ISO_8859_1);

			// Run receives the temp folder, the server port and the input mode, in that order; the
			// child shares this JVM's classpath so it finds the Spring XML and the Pvg classes.
			wizard = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), Run.class.getName(), dir.toString(),
					String.valueOf(standIn.getAddress().getPort()), input)
					.redirectErrorStream(true).redirectOutput(dir.resolve("run.log").toFile()).start();
			// Waits at most 150 seconds; a hung wizard is killed and then awaited, so exitValue()
			// below always has a value to read.
			if (!wizard.waitFor(150, TimeUnit.SECONDS)) {
				wizard.destroyForcibly().waitFor();
			}
		} finally {
			// The server is stopped even when setup or the child fails.
			standIn.stop(0);
		}
		String log = Files.readString(dir.resolve("run.log"));
		// Success can only come from the wizard's own exit, because Run otherwise ends with 99 and
		// a killed process gives a different code.
		assertEquals(AppExitCode.EXIT_CODE_SUCCESS.value(), wizard.exitValue(), log);
		// Run prints the summary texts in this exact form, so the check covers both the validation
		// and the sending messages.
		assertTrue(log.contains("screen 3: [Het bestand is gecontroleerd: geen fouten., Het bestand is verzonden.]"), log);
		// Exactly one .syrira file must reach the receiver folder of the local server.
		File[] delivered = dir.resolve("standin/receiver").toFile().listFiles((d, name) -> name.endsWith(".syrira"));
		assertEquals(1, delivered.length);
	}

	@Test
	void processingThatThrowsShowsATechnicalErrorAndMovesOnToTheSummary() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Translator translator = new Translator();
		// An empty translation resource is enough, since the asserts compare the raw exception
		// message.
		translator.setTranslationsResource(new ByteArrayResource(new byte[0]));
		translator.initializeTranslations();
		List<String> shown = new ArrayList<>();
		// Keeps only showTechError messages; every other display call goes to
		// IgnoreDisplayController.
		DisplayController display = new IgnoreDisplayController() {
			@Override
			public void showTechError(String msg, String cause) {
				shown.add(msg);
			}
		};
		// Dynamic proxy whose every method throws the same TechErrorException, so whichever
		// processor method screen 2 calls fails.
		PvmFileProcessor failing = (PvmFileProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PvmFileProcessor.class }, (proxy, method, args) -> {
					throw new TechErrorException("XSD Validation failed (SAX)");
				});
		List<String> summary = new ArrayList<>();
		// Built on the event dispatch thread; screen 3 is a bare descriptor that only records that
		// it was about to be shown.
		SwingUtilities.invokeAndWait(() -> {
			Wizard wizard = new Wizard("<", ">", "x", "ok");
			wizard.registerWizardPanel("SCREEN2_FILE_PROCESSING", new Screen2FileProcessingDescriptor(new ProgressTracker(), failing,
					translator, display, "classpath:nl/syrira/gui/swing/images/SyriRa.jpg"));
			WizardPanelDescriptor screen3 = new WizardPanelDescriptor() {
				@Override
				public void aboutToDisplayPanel() {
					summary.add("summary");
				}
			};
			screen3.setPanelComponent(new JPanel());
			wizard.registerWizardPanel("SCREEN3_SUMMARY", screen3);
			// Making screen 2 current starts processing, which then hits the failing proxy.
			wizard.setCurrentPanel("SCREEN2_FILE_PROCESSING");
		});
		// Polls up to 100 times at 50 ms, about 5 seconds, for the move to the summary.
		for (int i = 0; i < 100 && summary.isEmpty(); i++) {
			Thread.sleep(50);
		}

		assertEquals(List.of("summary"), summary);
		assertEquals(List.of("XSD Validation failed (SAX)"), shown);
		assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, AppExit.instance().getExitCode());
	}

	/**
	 * Pads the fields to 80 characters and adds CRLF; rightPad leaves longer input as it is.
	 */
	private static String record(String fields) {
		return StringUtils.rightPad(fields, 80) + "\r\n";
	}

	/** The PVG stand-in alone in a jar, as the build packs it for pvg.directory/dist. */
	private static void packPvg(Path jarFile) throws IOException {
		Files.createDirectories(jarFile.getParent());
		String folder = Pvg.class.getPackageName().replace('.', '/');
		Path classes = Path.of(Pvg.class.getProtectionDomain().getCodeSource().getLocation().getPath(), folder);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile.toFile()))) {
			for (File classFile : classes.toFile().listFiles((d, name) -> name.startsWith("Pvg"))) {
				jar.putNextEntry(new JarEntry(folder + "/" + classFile.getName()));
				jar.write(Files.readAllBytes(classFile.toPath()));
			}
		}
	}

	/**
	 * The wizard in its own JVM (arguments: the test's folder and the stand-in's port): the beans
	 * of the Spring XML, launched as PVMRunner launches it, then driven as a user does: Next on
	 * the destinations, the record file typed on screen 1, Send in the confirmation dialog, Finish
	 * on the summary, which ends this JVM.
	 */
	static final class Run {

		/**
		 * Any exception is printed to stdout, which the parent captures in run.log, and the JVM
		 * then exits 99; a normal Finish exits before reaching that line.
		 */
		public static void main(String[] args) {
			try {
				run(Path.of(args[0]), args[1], "gdpr".equals(args[2]));
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.exit(99);
		}

		/**
		 * Builds the beans as the application does, redirects every folder into the test's temp
		 * folder and the endpoints to the local server, and then plays a user's session through
		 * button clicks found by their Dutch captions.
		 */
		private static void run(Path dir, String port, boolean gdpr) throws Exception {
			DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
			new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
			// The propertiesUtil definition is edited before any bean is created, so the app-data
			// and not-sent folders point into the temp folder.
			beans.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", dir.resolve("appdata").toString())
					.add("notSendDirectory", dir.resolve("notsent").toString());
			PropertiesUtil util = new PropertiesUtil();
			util.setAppDataDirectory(dir.resolve("appdata").toString());
			PasswordDecryptingPropertyPlaceholderConfigurer configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
			configurer.setPropertiesUtil(util);
			// The configurer from the XML is swapped for one bound to a PropertiesUtil on the same
			// app-data folder.
			beans.removeBeanDefinition("propertyConfigurer");
			beans.registerSingleton("propertyConfigurer", configurer);
			Properties properties = new Properties();
			// Later files overwrite keys of earlier ones.
			for (String resource : List.of("pvm.properties", "gpvm.properties", "META-INF/internal.properties")) {
				try (InputStream in = new ClassPathResource(resource).getInputStream()) {
					properties.load(in);
				}
			}
			for (String key : properties.stringPropertyNames()) {
				properties.setProperty(key, properties.getProperty(key).replace("127.0.0.1:8480", "127.0.0.1:" + port));
			}
			// user.properties goes in last among the files so that its p12 settings win, and the
			// two explicit settings after it win over everything.
			properties.load(Files.newBufferedReader(dir.resolve("appdata/user.properties")));
			properties.setProperty("temporary.working.dir", dir.resolve("work").toString());
			properties.setProperty("pvg.directory", dir.resolve("pvg").toString());
			PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
			placeholders.setProperties(properties);
			// Placeholders with no matching key stay as they are instead of failing bean creation.
			placeholders.setIgnoreUnresolvablePlaceholders(true);
			placeholders.postProcessBeanFactory(beans);
			// A bare DefaultListableBeanFactory has no resolver for #{...} expressions in the XML,
			// so one is set here.
			beans.setBeanExpressionResolver(new StandardBeanExpressionResolver());
			// as App does before the run: pvg.properties in the working folder; the pre-processor
			// registers itself with the controllers
			beans.getBean("propertiesUtil", PropertiesUtil.class).createPvgProperties(null);
			beans.getBean("filePreProcessor");
			DisplayController controller = beans.getBean("guiController", DisplayController.class);

			// Shows the wizard; the first Next leaves the destinations screen.
			controller.launch(null, false);
			click("Volgende >");
			// The GDPR route builds a request file for a BSN and hands it to startProcessing on
			// the event dispatch thread, without choosing a file on screen 1.
			if (gdpr) {
				AppInfo appInfo = beans.getBean("appInfo", AppInfo.class);
				File request = new PVMInputXMLFile().setDirectory(dir.toString()).setAppInfo(appInfo)
						.addSourceValue("built-in:BSN", "123456782").textUnderData("Inzage gevraagd").asFile();
				SwingUtilities.invokeAndWait(() -> controller.startProcessing(request));
			} else {
				SwingUtilities.invokeAndWait(() -> {
					// The first showing text field in the first showing window is taken as screen
					// 1's file field.
					JTextField file = find(showing().get(0), JTextField.class).stream().filter(Component::isShowing).findFirst().orElseThrow();
					file.setText(dir.resolve("data.txt").toString());
				});
				click("Volgende >");
			}
			// Send confirms in the confirmation dialog; waiting for an enabled Finish means the
			// summary screen is up.
			click("Verzenden");
			waitFor("Voltooien");
			// Prints the showing text areas that start with "Het bestand" as one line, which the
			// parent test looks for in run.log.
			SwingUtilities.invokeAndWait(() -> {
				List<String> lines = new ArrayList<>();
				find(showing().get(0), JTextArea.class).stream().filter(Component::isShowing).map(JTextArea::getText)
						.filter(text -> text.startsWith("Het bestand")).forEach(lines::add);
				System.out.println("screen 3: " + lines);
			});
			// After Finish the wizard should call System.exit; if the JVM is still alive 20
			// seconds later the message is printed and main exits 99.
			click("Voltooien");
			Thread.sleep(20_000);
			System.out.println("the wizard did not end the program");
		}

		private static void click(String text) throws Exception {
			AbstractButton button = waitFor(text);
			SwingUtilities.invokeAndWait(button::doClick);
		}

		/** The enabled button with the given text in a showing window, within 60 seconds. */
		private static AbstractButton waitFor(String text) throws Exception {
			// Looks up to 600 times at 100 ms, about 60 seconds, scanning the showing windows on
			// the event dispatch thread each time; the first match in window and layout order is
			// returned.
			for (int i = 0; i < 600; i++) {
				List<AbstractButton> found = new ArrayList<>();
				SwingUtilities.invokeAndWait(() -> showing().forEach(w -> find(w, AbstractButton.class).stream()
						.filter(b -> text.equals(b.getText()) && b.isEnabled() && b.isShowing()).forEach(found::add)));
				if (!found.isEmpty()) {
					return found.get(0);
				}
				Thread.sleep(100);
			}
			throw new IllegalStateException("no button " + text);
		}

		private static List<Window> showing() {
			return List.of(Window.getWindows()).stream().filter(Window::isShowing).toList();
		}

		/**
		 * Depth-first search through the children of container, nested containers included; the
		 * container itself is not tested.
		 */
		private static <T> List<T> find(Container container, Class<T> type) {
			List<T> found = new ArrayList<>();
			for (Component c : container.getComponents()) {
				if (type.isInstance(c)) {
					found.add(type.cast(c));
				}
				if (c instanceof Container inner) {
					found.addAll(find(inner, type));
				}
			}
			return found;
		}
	}
}

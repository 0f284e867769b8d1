/*
 * Tests each settings tab as a bean from a DefaultListableBeanFactory that beans() loads fresh
 * from META-INF/pvm-application.xml for every test. Its placeholders come from pvm.properties and
 * internal.properties, with overrides pointing at the temp folder and a StandInServer on a free
 * port. replace() swaps single beans for recording implementations, and must run before those
 * beans are first requested. Components are built and driven on the event dispatch thread through
 * onEdt, and asynchronous effects are polled with await. A typical test calls createComponent with
 * the template user properties, sets fields, then validate and onSubmit, and checks the stored
 * values, with passwords decrypted through the registered configurer's crypto.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledCombobox;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.core.util.OnlineOtisCheck;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.crypto.impl.TestKeys;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * The tabs of the settings dialog as META-INF/pvm-application.xml builds them, with the app-data
 * and not-sent folders in a temporary folder and the stand-in server on a free port: each tab is
 * filled, changed, validated and submitted as the dialog does it. The dialog itself and the GDPR
 * tab need a display (CI runs under Xvfb); the other tabs run without one.
 */
class SettingsTabsTest {

	@TempDir
	Path dir;

	/**
	 * Set up anew for every test in beans(); standIn is stopped in stop().
	 */
	private Path appdata;
	private HttpServer standIn;
	private DefaultListableBeanFactory beans;
	/**
	 * The same instance is registered as propertyConfigurer, so decrypt() reads stored passwords
	 * with that bean's crypto.
	 */
	private PasswordDecryptingPropertyPlaceholderConfigurer configurer;

	@BeforeEach
	void beans() throws IOException {
		appdata = Files.createDirectories(dir.resolve("appdata"));
		standIn = StandInServer.start(0, dir.resolve("standin").toFile());
		String standInUrl = "http://127.0.0.1:" + standIn.getAddress().getPort();
		beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
		// Keeps every file the beans write under the temp folder.
		beans.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", appdata.toString())
				.add("notSendDirectory", dir.resolve("notsent").toString());
		PropertiesUtil util = new PropertiesUtil();
		util.setAppDataDirectory(appdata.toString());
		configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
		configurer.setPropertiesUtil(util);
		// The XML's definition is removed and this prepared instance registered in its place as a
		// singleton.
		replace("propertyConfigurer", configurer);
		Properties properties = load("pvm.properties");
		// Keys of internal.properties override those of pvm.properties.
		properties.putAll(load("META-INF/internal.properties"));
		properties.setProperty("temporary.working.dir", dir.resolve("work").toString());
		// Receiver and trusted-list URLs are sent to the local server on the port it was given.
		properties.setProperty("pvg.receiver.url", standInUrl + "/receiver");
		properties.setProperty("otis.list.url", standInUrl + "/otis/list.xml");
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(properties);
		// Keys that neither file supplies are left unresolved instead of failing bean creation.
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		placeholders.postProcessBeanFactory(beans);
		beans.setBeanExpressionResolver(new StandardBeanExpressionResolver());
	}

	@AfterEach
	void stop() {
		standIn.stop(0);
	}

	@Test
	void proxyTabStoresTheHostWithoutSchemeTheTrimmedPortAndTheEncryptedPassword() throws Exception {
		SettingsTab tab = beans.getBean("proxyTab", SettingsTab.class);
		Properties stored = userProperties();
		List<JTextField> fields = onEdt(() -> find(tab.createComponent(stored), JTextField.class));
		onEdt(() -> {
			fields.get(0).setText(" http://proxy.example ");
			fields.get(1).setText(" 3128 ");
			fields.get(2).setText("jan");
			fields.get(3).setText("geheim");
			return null;
		});
		// This tab reports no errors as null, whereas the certificate and other tabs return an
		// empty list.
		assertNull(tab.validate());
		onEdt(() -> {
			tab.onSubmit(stored);
			return null;
		});
		assertEquals("proxy.example", stored.getProperty("http.proxyHost"));
		assertEquals("3128", stored.getProperty("http.proxyPort"));
		assertEquals("jan", stored.getProperty("http.proxyUser"));
		assertEquals("geheim", decrypt(stored.getProperty("http.proxyPassword")));
		assertEquals("false", stored.getProperty("proxy.authenticationschema.ntlm"));
	}

	@Test
	void certificateTabShowsTheChosenCertificateAndStoresItWithTheEncryptedPassword() throws Exception {
		KeyPair keys = TestKeys.rsa();
		Path p12 = dir.resolve("mijn.p12");
		Files.write(p12, TestKeys.p12(keys, TestKeys.selfSigned("CN=Jan Jansen,O=Zorg,C=NL", keys), "wachtwoord"));
		SettingsTab tab = beans.getBean("certificateTab", SettingsTab.class);
		Properties stored = userProperties();
		stored.setProperty("pvg.p12file", p12.toString());
		stored.setProperty("pvg.p12password", "wachtwoord");
		JComponent component = onEdt(() -> tab.createComponent(stored));

		String info = find(component, JTextArea.class).getFirst().getText();
		assertTrue(info.startsWith("CN=Jan Jansen, O=Zorg, C=NL\nGeldig van "), info);
		assertTrue(info.endsWith("\nZelf ondertekend"), info);
		assertEquals(List.of(), onEdt(tab::validate));
		onEdt(() -> {
			find(component, JCheckBox.class).getFirst().setSelected(false);
			tab.onSubmit(stored);
			return null;
		});
		assertEquals(p12.toString(), stored.getProperty("pvg.p12file"));
		assertEquals("wachtwoord", decrypt(stored.getProperty("pvg.p12password")));
		assertEquals("false", stored.getProperty("pvm.p12file.password.remember"));

		onEdt(() -> {
			// The second text field holds the p12 password; a wrong one makes validate return the
			// certificate-password error key.
			find(component, JTextField.class).get(1).setText("fout");
			return null;
		});
		assertEquals(List.of("settingsdialog.error.passwordcertificate"), onEdt(tab::validate));
	}

	@Test
	void newCertificateTabMakesTheCertificateFromTheFormOnceEveryInputIsValid() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		RecordingCertificateService service = new RecordingCertificateService();
		replace("certificateService", service);
		AtomicInteger reinitialised = new AtomicInteger();
		replace("contextConfigurer", new PVMRunnerContextConfigurer() {
			@Override
			public void reInitializeProperties() {
				reinitialised.incrementAndGet();
			}
		});
		SettingsTab tab = beans.getBean("newCertificateTab", SettingsTab.class);
		JFrame frame = onEdt(() -> {
			JFrame f = new JFrame();
			f.setContentPane(tab.createComponent(userProperties()));
			f.pack();
			f.setVisible(true);
			return f;
		});
		Container component = frame.getContentPane();
		List<JLabeledInput> inputs = find(component, JLabeledInput.class);
		JButton create = button(component, "Maken");
		assertEquals(9, inputs.size(), "six fixed rows, the route-specific row without placeholder, code, password");

		type(inputs, ModelType.NAME, "Jan Jansen ");
		// Key-pair generation starts after the first input and completes asynchronously, hence the
		// wait.
		await(() -> service.keyPairsMade.get() == 1);
		type(inputs, ModelType.DEPARTMENT, "ICT");
		type(inputs, ModelType.ADDRESS, "Dorpsstraat 1");
		type(inputs, ModelType.ZIPCODE, "1234 AB");
		type(inputs, ModelType.CITY, "Utrecht");
		type(inputs, ModelType.EMAIL_ADDRESS, "jan@zorg.example");
		type(inputs, ModelType.PASSWORD, "Lang-en-geheim-1");
		assertFalse(onEdt(create::isEnabled), "the required route-specific value is missing");
		type(inputs, ModelType.ROUTE_SPECIFIC, "4711");
		await(create::isEnabled);

		onEdt(() -> {
			create.doClick();
			return null;
		});
		await(() -> reinitialised.get() == 1);
		assertFalse(frame.isVisible(), "the settings window closes");
		onEdt(() -> {
			frame.dispose();
			return null;
		});
		CertificateParameters made = service.parameters.get();
		assertEquals("Jan Jansen", made.getName());
		assertEquals("1234 AB", made.getZipcode());
		assertEquals("jan@zorg.example", made.getEmail());
		// The route-specific value is keyed by the model's field name that
		// RecordingCertificateService sets.
		assertEquals("4711", made.getRouteSpecificValues().get("Locatie"));
		assertEquals("Lang-en-geheim-1", service.password.get());
		assertEquals(CertificateType.SELFSIGNED, service.getCertificateType());
		assertEquals(1, service.keyPairsMade.get(), "the key pair of the first keystroke is used");
	}

	@Test
	void trustedCertificatesTabShowsTheChangesSideBySideAndAcceptsThemWithTheCodeOfTheOtisSite() throws Exception {
		CertificateCache cache = beans.getBean("certificateCache", CertificateCache.class);
		cache.setCertificateCacheDirectory(appdata.toString());
		cache.setActiveCache(new ShippedCertificates().getShippedTTPInformation());
		Path served = Files.createDirectories(dir.resolve("standin/otis")).resolve("trusted-certificates.xml");
		Files.writeString(served, trustedListWithOneMoreCa());
		assertTrue(beans.getBean("onlineOtisCheck", OnlineOtisCheck.class).updateCache(beans.getBean("otisClient", OTISClient.class), cache));

		beans.getBeanDefinition("trustedCertificatesTab").getPropertyValues().add("gridStyle", "side-by-side");
		SettingsTab tab = beans.getBean("trustedCertificatesTab", SettingsTab.class);
		JComponent component = onEdt(() -> tab.createComponent(userProperties()));
		JTable table = find(component, JTable.class).getFirst();
		List<String> subjects = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Only the rows labelled with the subject name are compared; the other rows of each
			// certificate are skipped.
			if ("Naam".equals(table.getValueAt(row, 0))) {
				subjects.add(table.getValueAt(row, 1) + "|" + table.getValueAt(row, 2));
			}
		}
		assertEquals(List.of("Stand-in CMT|Stand-in CMT", "Stand-in CA|Stand-in CA", "|Stand-in CMT"), subjects);

		JButton accept = button(component, "Accepteren");
		assertFalse(accept.isEnabled());
		onEdt(() -> {
			find(component, JLabeledInput.class).getFirst().setText(codeOnOtisSite());
			return null;
		});
		await(accept::isEnabled);
		onEdt(() -> {
			accept.doClick();
			return null;
		});
		assertFalse(cache.hasPendingChanges());
		assertEquals(2, beans.getBean("certificateRepository", CertificateRepository.class).getCACertificates().size());
	}

	/** The shipped trusted list, trusting one more CA: the CMT certificate's issuer list gets the CMT certificate. */
	private static String trustedListWithOneMoreCa() throws IOException {
		String shipped;
		try (InputStream in = new ClassPathResource("otis/trusted-certificates.xml").getInputStream()) {
			shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String cmt = shipped.substring(shipped.indexOf("<certificate>"), shipped.indexOf("</cmtCertificate>"));
		return shipped.replace("</caCertificate>", "</caCertificate>\n  <caCertificate>\n    <scope>SENDER</scope>\n    " + cmt + "</caCertificate>");
	}

	@Test
	void trustedCertificatesPanelWithoutCacheShowsTheRepository() throws Exception {
		CertificateRepository repository = beans.getBean("certificateRepository", CertificateRepository.class);
		repository.setTTPInformation(new ShippedCertificates().getShippedTTPInformation());
		JTable table = onEdt(() -> find(new TrustedCertificatesPanel(beans.getBean("translator", ITranslator.class), repository, null,
				"additions", ""), JTable.class).getFirst());
		assertTrue(table.getRowCount() > 0);
	}

	@Test
	void trustedCertificatesStayPendingWhenTheAcceptedListCannotBeRead() throws Exception {
		CertificateCache cache = beans.getBean("certificateCache", CertificateCache.class);
		cache.setCertificateCacheDirectory(appdata.toString());
		cache.setActiveCache(new ShippedCertificates().getShippedTTPInformation());
		byte[] changed = trustedListWithOneMoreCa().getBytes(StandardCharsets.UTF_8);
		cache.setPendingCache(changed);
		SettingsTab tab = beans.getBean("trustedCertificatesTab", SettingsTab.class);
		JComponent component = onEdt(() -> tab.createComponent(userProperties()));

		// the pending list on disk is cut short, and the OTIS site shows the code of what is there
		byte[] cut = Arrays.copyOf(changed, changed.length / 2);
		Files.write(appdata.resolve("otis_pending.xml"), cut);
		Files.write(Files.createDirectories(dir.resolve("standin/otis")).resolve("trusted-certificates.xml"), cut);
		JLabeledInput code = find(component, JLabeledInput.class).getFirst();
		String typed = codeOnOtisSite();
		onEdt(() -> {
			code.setText(typed);
			return null;
		});
		JButton accept = button(component, "Accepteren");
		await(accept::isEnabled);
		onEdt(() -> {
			accept.doClick();
			return null;
		});
		assertEquals(typed, onEdt(code::getText), "the view still shows the changes as pending");
		assertTrue(onEdt(find(component, JTable.class).getFirst()::isVisible));
	}

	@Test
	void notSentTabScansOnF5ResendsToTheReceiverDeletesAndTogglesAutomaticResending() throws Exception {
		Path notSent = Files.createDirectories(dir.resolve("notsent"));
		File first = syriraFile(notSent.resolve("a.syrira"), "data_a.txt");
		File second = syriraFile(notSent.resolve("b.syrira"), "data_bb.txt");
		long sizeOfFirst = first.length();
		SettingsTab tab = beans.getBean("notSentManagerTab", SettingsTab.class);
		JComponent component = onEdt(() -> tab.createComponent(userProperties()));
		JTable table = find(component, JTable.class).getFirst();

		// F5 before the panel was ever shown
		onEdt(() -> {
			component.getActionMap().get(NotSentManagerTab.REFRESH_ACTION).actionPerformed(null);
			return null;
		});
		await(() -> table.getRowCount() == 2);
		// Row order from the scan is not fixed, so the row is found by the first column's original
		// file name.
		int rowOfFirst = "data_a.txt".equals(table.getValueAt(0, 0)) ? 0 : 1;
		assertEquals("SYRIRA", table.getValueAt(rowOfFirst, 3));

		onEdt(() -> {
			table.setRowSelectionInterval(rowOfFirst, rowOfFirst);
			button(component, "Opnieuw verzenden").doClick();
			return null;
		});
		await(() -> table.getRowCount() == 1);
		assertFalse(first.exists());
		try (var delivered = Files.list(dir.resolve("standin/receiver"))) {
			assertEquals(List.of(sizeOfFirst), delivered.map(SettingsTabsTest::size).toList());
		}

		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			button(component, "Verwijderen").doClick();
			return null;
		});
		await(() -> table.getRowCount() == 0);
		assertFalse(second.exists());

		JToggleButton auto = find(component, JToggleButton.class).getFirst();
		File marker = notSent.resolve(".pvg_recovery_disabled").toFile();
		assertTrue(auto.isSelected());
		onEdt(() -> {
			auto.doClick();
			return null;
		});
		assertTrue(marker.exists());
		onEdt(() -> {
			auto.doClick();
			return null;
		});
		assertFalse(marker.exists());
	}

	@Test
	void otherTabValidatesOnlyTheFieldsOfTheCurrentDialogAndStoresWhatItShows() throws Exception {
		RegexpTextValidator url = new RegexpTextValidator();
		url.setParameter("https?://.+");
		url.setErrorMessage("settingsdialog.tab.other.url.invalid");
		beans.getBeanDefinition("otherTab").getPropertyValues().add("validators", Map.of("url", List.<TextValidator>of(url)));
		SettingsTab tab = beans.getBean("otherTab", SettingsTab.class);
		Properties first = userProperties();
		first.setProperty("help.url", "ftp://example");
		JLabeledInput helpUrl = find(onEdt(() -> tab.createComponent(first)), JLabeledInput.class).getFirst();
		// The field's validation message is set asynchronously, so the test waits for it before
		// calling validate.
		await(() -> helpUrl.getValidationMessage() != null);
		assertEquals(List.of("settingsdialog.tab.other.url.invalid"), onEdt(tab::validate));

		// the next dialog, after the setting was removed
		Properties next = userProperties();
		next.setProperty("pvm.tab.gdpr.enabled", "true");
		next.setProperty("mail.password", "");
		JComponent component = onEdt(() -> tab.createComponent(next));
		assertEquals(List.of(), onEdt(tab::validate));
		onEdt(() -> {
			find(component, JCheckBox.class).getFirst().setSelected(false);
			find(component, JTextField.class).getFirst().setText("sesam");
			tab.onSubmit(next);
			return null;
		});
		assertEquals("false", next.getProperty("pvm.tab.gdpr.enabled"));
		assertEquals("sesam", decrypt(next.getProperty("mail.password")));
		assertFalse(next.containsKey("help.url"));
	}

	@Test
	void comboBoxWithoutOptionsIsPaintedEmpty() throws Exception {
		Model model = new Model();
		model.setLabelText("settingsdialog.tab.other.keuze");
		model.setTooltip("settingsdialog.tab.other.keuze.tooltip");
		JLabeledCombobox combo = onEdt(() -> new JLabeledCombobox(model, beans.getBean("translator", ITranslator.class), 280,
				"settingsdialog.tab.other.keuze.dropdown"));
		onEdt(() -> {
			combo.setSize(600, 40);
			combo.doLayout();
			combo.paint(new BufferedImage(600, 40, BufferedImage.TYPE_INT_RGB).createGraphics());
			return null;
		});
	}

	@Test
	void internalPropertiesTabIsForSuperUsersAndItsEditsAreReadBack() throws Exception {
		Files.copy(new ClassPathResource("META-INF/internal.properties").getInputStream(),
				Files.createDirectories(appdata.resolve("META-INF")).resolve("internal.properties"));
		SettingsTab tab = beans.getBean("internalPropertiesTab", SettingsTab.class);
		assertNull(onEdt(() -> tab.createComponent(userProperties())), "superuser.id not set");

		Files.writeString(appdata.resolve("pvm.properties"), "superuser.id=beheerder\n");
		JComponent component = onEdt(() -> tab.createComponent(userProperties()));
		onEdt(() -> {
			for (JTextField field : find(component, JTextField.class)) {
				if (field.getText().endsWith("/receiver")) {
					field.setText("http://127.0.0.1:9999/receiver");
				}
			}
			tab.onSubmit(userProperties());
			return null;
		});
		assertEquals("http://127.0.0.1:9999/receiver",
				beans.getBean("propertiesLoader", PropertiesLoader.class).getInternalProperties().getProperty("pvg.receiver.url"));
	}

	@Test
	void loggingTabShowsTheLogFileAndSwitchesDebugOn() throws Exception {
		SettingsTab tab = beans.getBean("loggingTab", SettingsTab.class);
		JComponent component = onEdt(() -> tab.createComponent(userProperties()));
		assertTrue(find(component, JTextField.class).getFirst().getText().endsWith("pvm.log"));
		JCheckBox debug = find(component, JCheckBox.class).getFirst();
		try {
			onEdt(() -> {
				debug.doClick();
				return null;
			});
			assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
		} finally {
			onEdt(() -> {
				debug.doClick();
				return null;
			});
		}
		assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
	}

	@Test
	void gdprTabHandsTheRequestForTheBsnToTheWizard() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		AtomicReference<File> processed = new AtomicReference<>();
		replace("guiController", new RecordingDisplayController(processed));
		String home = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		try {
			SettingsTab tab = beans.getBean("gdprTab", SettingsTab.class);
			JFrame frame = onEdt(() -> {
				JFrame f = new JFrame();
				f.setContentPane(tab.createComponent(userProperties()));
				f.pack();
				f.setVisible(true);
				return f;
			});
			JButton send = button(frame.getContentPane(), "Versturen");
			JLabeledInput bsn = find(frame.getContentPane(), JLabeledInput.class).getFirst();
			onEdt(() -> {
				bsn.setText("123456789");
				return null;
			});
			assertFalse(onEdt(send::isEnabled), "not eleven proof");
			onEdt(() -> {
				bsn.setText("123456782");
				send.doClick();
				return null;
			});
			await(() -> processed.get() != null);
			assertFalse(frame.isVisible());
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		} finally {
			System.setProperty("user.home", home);
		}
		String xml = Files.readString(processed.get().toPath());
		assertTrue(xml.contains("<sourceValue label=\"built-in:BSN\">123456782</sourceValue>"), xml);
		assertTrue(xml.contains("Verzoek om inzage"), xml);
	}

	@Test
	void akwaRequestCarriesTheAgbAndZaOfTheirOwnFields() throws Exception {
		AkwaGDPRContentsImpl contents = new AkwaGDPRContentsImpl();
		contents.setTranslator(beans.getBean("translator", ITranslator.class));
		WizardState state = new WizardState();
		AppInfo appInfo = new AppInfo();
		appInfo.setAppName("PVM");
		appInfo.setAppVersion("1");
		state.setAppInfo(appInfo);
		File file = contents.createPVMInputXMLFile(state, List.of("K1234", "01234567", "Zorg BV"), "inzage")
				.setDirectory(dir.toString()).asFile();
		String xml = Files.readString(file.toPath());
		assertTrue(xml.contains("label=\"agb\">01234567<"), xml);
		assertTrue(xml.contains(" za=\"Zorg BV\"") && xml.contains(" agb=\"01234567\""), xml);
	}

	@Test
	void settingsDialogShowsTheTabsInOrderAndOkSavesUserProperties() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Files.copy(new ClassPathResource("templates/user.properties").getInputStream(), appdata.resolve("user.properties"));
		CertificateCache cache = beans.getBean("certificateCache", CertificateCache.class);
		cache.setCertificateCacheDirectory(appdata.toString());
		cache.setActiveCache(new ShippedCertificates().getShippedTTPInformation());
		replace("certificateService", new RecordingCertificateService());
		replace("guiController", new RecordingDisplayController(new AtomicReference<>()));
		PropertiesUtil propertiesUtil = beans.getBean("propertiesUtil", PropertiesUtil.class);
		replace("contextConfigurer", new PVMRunnerContextConfigurer() {
			@Override
			@SuppressWarnings("unchecked")
			public List<SettingsTab> getSettingsTabs() {
				return (List<SettingsTab>) beans.getBean("settingsTabs");
			}

			@Override
			public void reInitializeProperties() {
			}
		});
		PVMRunnerContextConfigurer contextConfigurer = beans.getBean("contextConfigurer", PVMRunnerContextConfigurer.class);
		contextConfigurer.setPropertiesUtil(propertiesUtil);
		JFrame owner = onEdt(JFrame::new);
		SettingsDialog dialog = onEdt(() -> new SettingsDialog(owner, contextConfigurer,
				beans.getBean("propertiesLoader", PropertiesLoader.class), beans.getBean("translator", ITranslator.class)));
		JTabbedPane tabs = find(dialog.getContentPane(), JTabbedPane.class).getFirst();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		// Other has nothing to show for the template's keys; Internal is for super users
		assertEquals(List.of("Mijn certificaat", "Nieuw certificaat", "Vertrouwde certificaten", "Proxy",
				"Niet verzonden", "AVG-verzoek", "Logboek"), titles);

		onEdt(() -> {
			dialog.selectTab("Proxy");
			List<JTextField> proxy = find(tabs.getSelectedComponent(), JTextField.class);
			proxy.get(0).setText("proxy.example:8080");
			proxy.get(3).setText("geheim");
			button(dialog.getContentPane(), "OK").doClick();
			return null;
		});
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(appdata.resolve("user.properties"))) {
			saved.load(in);
		}
		assertEquals("proxy.example", saved.getProperty("http.proxyHost"));
		assertEquals("8080", saved.getProperty("http.proxyPort"));
		assertEquals("geheim", decrypt(saved.getProperty("http.proxyPassword")));
		onEdt(() -> {
			dialog.dispose();
			owner.dispose();
			return null;
		});
	}

	/** The service of the New certificate tab, recording what the form gives it. */
	private static final class RecordingCertificateService implements CertificateService {
		final AtomicInteger keyPairsMade = new AtomicInteger();
		final AtomicReference<CertificateParameters> parameters = new AtomicReference<>();
		final AtomicReference<String> password = new AtomicReference<>();
		private CertificateType type = CertificateType.SELFSIGNED;

		@Override
		public List<Model> getModels() {
			List<Model> models = new ArrayList<>();
			for (ModelType modelType : ModelType.values()) {
				Model model = new Model();
				model.setType(modelType);
				model.setLabelText("label." + modelType);
				if (modelType == ModelType.ROUTE_SPECIFIC) {
					// as pvm.properties may give it: no placeholder, no tooltip
					model.setFieldName("Locatie");
					RequiredTextValidator required = new RequiredTextValidator();
					required.setErrorMessage("required");
					model.addValidator(required);
				} else {
					model.setPlaceholder("placeholder." + modelType);
					model.setTooltip("tooltip." + modelType);
				}
				if (modelType == ModelType.NAME) {
					RequiredTextValidator required = new RequiredTextValidator();
					required.setErrorMessage("required");
					model.addValidator(required);
				}
				models.add(model);
			}
			return models;
		}

		@Override
		public KeyPair generateKeyPair() {
			keyPairsMade.incrementAndGet();
			try {
				return TestKeys.rsa();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public File generateAndConfigureCertificate(CertificateParameters parameters, KeyPair keyPair, String p12Password) {
			assertNotNull(keyPair);
			this.password.set(p12Password);
			this.parameters.set(parameters);
			return new File("new.p12");
		}

		@Override
		public String generatePassword() {
			return "generated";
		}

		@Override
		public CertificateType getCertificateType() {
			return type;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void addListener(PendingRequestProgress listener) {
		}

		@Override
		public void setCertificateType(CertificateType certificateType) {
			type = certificateType;
		}

		@Override
		public Properties requestActivationcode(ActivationcodeRequest request) {
			return new Properties();
		}

		@Override
		public boolean isActivationcodeRequestEnabled() {
			return false;
		}
	}

	/** The wizard, as far as the GDPR tab uses it: it records the file to process. */
	private static final class RecordingDisplayController extends IgnoreDisplayController {
		private final AtomicReference<File> processed;

		RecordingDisplayController(AtomicReference<File> processed) {
			this.processed = processed;
		}

		@Override
		public void startProcessing(File file) {
			processed.set(file);
		}

		@Override
		public void setFilePreProcessor(FileSelectionPreProcessor preprocessor) {
		}
	}

	/**
	 * Removes the bean definition if there is one and registers the object as a singleton; this
	 * only takes effect if the bean, or one that depends on it, has not been created yet.
	 */
	private void replace(String name, Object bean) {
		if (beans.containsBeanDefinition(name)) {
			beans.removeBeanDefinition(name);
		}
		beans.registerSingleton(name, bean);
	}

	private static Properties load(String resource) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new ClassPathResource(resource).getInputStream()) {
			properties.load(in);
		}
		return properties;
	}

	/** The user properties as the dialog hands them to a tab: the template's keys, decrypted. */
	private static Properties userProperties() throws IOException {
		return load("templates/user.properties");
	}

	/**
	 * The stored value must carry the encrypted: prefix; the rest is decrypted with the registered
	 * configurer's crypto.
	 */
	private String decrypt(String stored) {
		assertTrue(stored.startsWith("encrypted:"), stored);
		return configurer.getCrypto().decrypt(stored.substring("encrypted:".length()));
	}

	/**
	 * Sets the text of the first input whose model has the given type, on the event dispatch
	 * thread; it throws when no input has that type.
	 */
	private static void type(List<JLabeledInput> inputs, ModelType type, String text) throws Exception {
		onEdt(() -> {
			inputs.stream().filter(i -> i.getModel().getType() == type).findFirst().orElseThrow().setText(text);
			return null;
		});
	}

	/**
	 * Writes a zip whose message.properties gives the original name and destination, followed by a
	 * payload entry under that original name; the tab shows both values in its table.
	 */
	private static File syriraFile(Path path, String originalName) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path))) {
			zip.putNextEntry(new ZipEntry("message.properties"));
			zip.write(("originalFilename=" + originalName + "\ndestination=SYRIRA\ndate=2026-01-02T03:04:05Z\n").getBytes(StandardCharsets.ISO_8859_1));
			zip.putNextEntry(new ZipEntry(originalName));
			zip.write("gegevens".getBytes(StandardCharsets.ISO_8859_1));
		}
		return path.toFile();
	}

	/**
	 * Wraps IOException so that it can be used in a stream map.
	 */
	private static long size(Path path) {
		try {
			return Files.size(path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the local server's /otis/ page and returns the first run of digits inside the element
	 * with id="code"; the test fails if there is none.
	 */
	private String codeOnOtisSite() {
		try (InputStream in = URI.create("http://127.0.0.1:" + standIn.getAddress().getPort() + "/otis/").toURL().openStream()) {
			Matcher m = Pattern.compile("id=\"code\">(\\d+)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only plain JButtons with exactly this text match, so toggles and checkboxes are passed over.
	 * fail throws, and the return exists only to satisfy the compiler.
	 */
	private static JButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (b instanceof JButton button && text.equals(button.getText())) {
				return button;
			}
		}
		return fail("no button " + text);
	}

	/** The components of the type in the tree below root, in layout order. */
	private static <T> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container container) {
			for (Component child : container.getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * Runs the action synchronously on the event dispatch thread and rethrows any Exception it
	 * threw on the calling thread, so checked failures reach the test as they are.
	 */
	private static <T> T onEdt(Callable<T> action) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Waits (at most 20 s) until the condition holds on the event dispatch thread. */
	private static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}

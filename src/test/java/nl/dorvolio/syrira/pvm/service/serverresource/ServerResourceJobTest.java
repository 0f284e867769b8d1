/*
 * Runs the XML input branch of the Spring-wired processing against a repository of XML schemas
 * served as a signed, encrypted .bin from a StandInServer on a free port. Key material is made
 * once per class: the user's self-signed certificate, and a signer certificate issued by the CA
 * key loaded from a classpath p12. Serving tests build the .bin with ResourceCryptor from the
 * shipped repository XML with a new version, an optional invalidAfter and this server's URL, then
 * load the beans, check the input and process it. The tests inspect the cache properties, the
 * report, the exit code, the shown error and the log, and two tests exercise ResourceManager and
 * ServerResourceFileRepository on their own.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.ResourceCryptor;
import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactoryImpl;
import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.controller.impl.ByXSDPvmFileProcessorDelegator;
import nl.dorvolio.syrira.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.syrira.pvm.service.preprocessor.impl.NameFileValidator;
import nl.dorvolio.syrira.pvm.service.pvg.impl.DontSendDestinationsProvider;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.WorkingDirServiceImpl;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.crypto.impl.TestKeys;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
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
 * The XML branch of META-INF/pvm-application.xml with the repository of XML schemas: fetched from
 * the resource host stand-in (a .bin made with the -cryptor tool, signed under the stand-in CA and
 * encrypted for the user's keystore), cached in the app-data folder, used to check the input, and
 * named in the report.
 */
class ServerResourceJobTest {

	private static final String PASSWORD = "Gebruiker-123";

	/**
	 * Made once in keys(); repository() makes each .bin for this certificate, and loadBeans puts
	 * the same key pair into the user's keystore.
	 */
	private static KeyPair userKeys;
	private static X509Certificate user;
	/**
	 * Issued by the classpath CA and valid 30 days; serve uses this pair unless given another.
	 */
	private static KeyPair signerKeys;
	private static X509Certificate signer;
	private static PrivateKey signerCaKey;

	@TempDir
	Path dir;

	/**
	 * Set by serve and stopped after each test; null when a test starts no host or stops it
	 * itself.
	 */
	private HttpServer host;
	/**
	 * Loaded lazily by check, which must follow serve because loadBeans calls updateUrl and so
	 * needs the host.
	 */
	private DefaultListableBeanFactory beans;

	@BeforeAll
	static void keys() throws Exception {
		userKeys = TestKeys.rsa();
		user = TestKeys.selfSigned("CN=PVM Gebruiker,C=NL", userKeys);
		KeyStore ca = KeyStore.getInstance("PKCS12");
		try (InputStream in = new ClassPathResource("standin/standin-ca.p12").getInputStream()) {
			ca.load(in, "standin".toCharArray());
		}
		// The CA key and certificate are read under alias "ca" with the store's own password.
		signerCaKey = (PrivateKey) ca.getKey("ca", "standin".toCharArray());
		signerKeys = TestKeys.rsa();
		// The issuer name is the CA certificate's subject, so the signer chains to that CA.
		signer = TestKeys.certificate("CN=PVM Serverbestanden,O=Stand-in,C=NL", signerKeys,
				((X509Certificate) ca.getCertificate("ca")).getSubjectX500Principal().getName(), signerCaKey, 30);
	}

	@AfterEach
	void stopHost() {
		// The host-down test stops and clears the host itself, and two tests never start one.
		if (host != null) {
			host.stop(0);
		}
	}

	@Test
	void xmlInputIsCheckedAgainstTheDownloadedRepositoryThatIsCachedAndReported() throws Exception {
		// Version 2 without invalidAfter; the shipped factory default is version 1, so a report
		// naming version 2 shows the download was used.
		serve("2", null);

		File input = pvmInputXml();
		assertEquals(AppExitCode.EXIT_CODE_SUCCESS, run(input, new IgnoreDisplayController()));

		Properties cache = new Properties();
		// The cache record in appdata names the download URL and the cached file.
		try (InputStream in = new FileInputStream(dir.resolve("appdata/xsd-repository-cache.properties").toFile())) {
			cache.load(in);
		}
		assertEquals(updateUrl(), cache.getProperty("url"));
		assertTrue(new File(cache.getProperty("file")).isFile());
		// The report names the repository version and the signer's common name.
		assertTrue(report(input).contains("xsd-repository versie 2, ondertekend door PVM Serverbestanden"), report(input));
	}

	@Test
	void withTheHostDownTheCachedCopyIsUsed() throws Exception {
		serve("2", null);
		assertEquals(AppExitCode.EXIT_CODE_SUCCESS, run(pvmInputXml(), new IgnoreDisplayController()));
		// Stopped and cleared so stopHost does not stop it again; the beans, with their cache in
		// appdata, stay for the second run.
		host.stop(0);
		host = null;

		File input = pvmInputXml();
		assertEquals(AppExitCode.EXIT_CODE_SUCCESS, run(input, new IgnoreDisplayController()));
		assertTrue(report(input).contains("xsd-repository versie 2"), "not the factory default (version 1)");
	}

	@Test
	void xmlThatBreaksTheSchemaIsRejectedWithTheSchemasMessage() throws Exception {
		serve("2", null);
		File input = dir.resolve("zonder-data.xml").toFile();
		// The DOTALL regex removes everything from the first <Data> to the last </Data>, across
		// lines, leaving XML the schema rejects.
		Files.writeString(input.toPath(), Files.readString(pvmInputXml().toPath()).replaceAll("(?s)<Data>.*</Data>", ""));
		String[] shown = new String[2];
		// Captures the message and cause the processor shows, instead of ignoring them.
		IgnoreDisplayController controller = new IgnoreDisplayController() {
			@Override
			public void showTechError(String msg, String cause) {
				shown[0] = msg;
				shown[1] = cause;
			}
		};

		Logger logger = (Logger) LogManager.getLogger(ByXSDPvmFileProcessorDelegator.class);
		StringWriter log = new StringWriter();
		// An appender writing bare messages into the StringWriter, started before it is attached
		// and removed in finally so logging in later tests is left as it was.
		WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
				null, log, "schema", false, true);
		appender.start();
		logger.addAppender(appender);
		try {
			assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run(input, controller));
		} finally {
			logger.removeAppender(appender);
		}
		assertEquals("Het XML-bestand kan niet worden verwerkt.", shown[0]);
		assertTrue(shown[1].contains("XML-schema"), shown[1]);
		// The log must hold the schema validator's message with the schema file name, its error
		// key and the missing element.
		assertTrue(log.toString().contains("pvm-input.xsd: cvc-complex-type.2.4.b") && log.toString().contains("Data"), log.toString());
		// No report is written for a file the schema rejects.
		assertTrue(Files.notExists(dir.resolve("Rap_zonder-data.html")));
	}

	@Test
	void aRepositoryPastItsInvalidAfterDateIsAFatalFinding() throws Exception {
		// Version 3 with an invalidAfter of 20200101, already past.
		serve("3", "20200101");

		File input = pvmInputXml();
		assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run(input, new IgnoreDisplayController()));
		String report = report(input);
		// The report shows that date as 01-01-2020 next to code 1302 and its text.
		assertTrue(report.contains("<td>1302</td>") && report.contains("01-01-2020")
				&& report.contains("niet langer geldig en er is geen nieuwere versie opgehaald"), report);
	}

	@Test
	void aRepositorySignedUnderACaOutsideTheTrustedListIsRefusedWithItsMessage() throws Exception {
		KeyPair ownCa = TestKeys.rsa();
		KeyPair keys = TestKeys.rsa();
		// A signer certificate issued by a CA made here, which is absent from the shipped trusted
		// list given in loadBeans.
		serve("2", null, keys, TestKeys.certificate("CN=PVM Serverbestanden,C=NL", keys, "CN=Zelfgemaakte CA,C=NL", ownCa.getPrivate(), 30));
		File input = pvmInputXml();

		// the file check (console and wizard show the translated key)
		String refusal = check(input);
		// check returns a translator key instead of null, so run, which asserts null, cannot be
		// used; the translated text names the issuer, and processing is started directly below.
		assertEquals("De XML-schema's (xsd-repository) zijn ondertekend met een certificaat van Zelfgemaakte CA, een uitgever die niet in de lijst met vertrouwde uitgevers staat.",
				beans.getBean("translator", Translator.class).getText(refusal));
		// the check before the first record: a blocking finding in the report
		assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
				beans.getBean("pvmFileProcessor", PvmFileProcessor.class).runProcessing(new IgnoreDisplayController()));
		String report = report(input);
		// The same refusal reaches the report as a blocking finding with code 5019.
		assertTrue(report.contains("<td>5019</td>") && report.contains("certificaat van Zelfgemaakte CA, een uitgever"), report);
	}

	@Test
	void aFailedLoadIsReportedWithTheConfiguredMessage() throws Exception {
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(dir.toString());
		ResourceManager manager = new ResourceManager();
		manager.setManagedResource(new ServerResourceFileRepository());
		manager.setResourceTitle("test");
		manager.setPropertiesUtil(propertiesUtil);
		// Points to a file that does not exist, so loading fails.
		manager.setFactoryDefaultUrl(dir.resolve("ontbreekt.xml").toUri().toString());
		manager.setInitFailureMsg("Geen XML-schema's.");
		// A manager wired by hand outside Spring, with a repository, title, app-data folder and
		// validation description factory.
		manager.setValidationDescriptionFactory(new ValidationDescriptionFactoryImpl());

		// The failed load turns into a finding with code 1301 and the configured message.
		ValidationDescription finding = manager.beforeFirstRecord();
		assertEquals(1301, finding.getCode());
		assertEquals("Geen XML-schema's.", finding.getErrorMsg());
		// validate on any file is then expected to refuse as well.
		assertNotNull(manager.validate(dir.toFile()), "the file check fails too");
	}

	@Test
	void aResourceInACdataSectionIsWrittenAsItsText() throws Exception {
		// a parser that reports CDATA sections as such, on the shipped factory default
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns on CDATA events, which the repository must write out as plain text.
		factory.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", true);
		XMLEventReader reader = factory.createXMLEventReader(new StringReader(shippedRepository()));
		ServerResourceFileRepository repository = new ServerResourceFileRepository();
		WorkingDirServiceImpl workingDirService = new WorkingDirServiceImpl();
		workingDirService.setWorkingDirectory(dir.resolve("work").toString());
		workingDirService.afterPropertiesSet();
		repository.setWorkingDirService(workingDirService);

		// readHeader must run first on the same reader, as its result is passed to loadData; one
		// resource is expected.
		assertEquals(1, repository.loadData(reader, repository.readHeader(reader)));
		// The written schema starts with the element itself, not with a CDATA marker.
		assertTrue(Files.readString(repository.getFileForPath("pvm-input.xsd").toPath()).startsWith("<xs:schema"));
	}

	private AppExitCode run(File input, IgnoreDisplayController controller) throws Exception {
		// The check must pass before processing is started.
		assertNull(check(input));
		return beans.getBean("pvmFileProcessor", PvmFileProcessor.class).runProcessing(controller);
	}

	/**
	 * The pre-processing of the console and the wizard: the validators of the file's kind.
	 */
	private String check(File input) throws Exception {
		if (beans == null) {
			beans = loadBeans();
		}
		// Set on the wizardState bean before the validator runs.
		beans.getBean("wizardState", WizardState.class).setSelectedFile(input);
		NameFileValidator check = new NameFileValidator();
		check.setDataDeliveryProcessingConfiguration(beans.getBean("dataDeliveries", List.class));
		// Null when the file passes; otherwise a key for the translator, as the trusted-list test
		// shows.
		return check.validate(input);
	}

	/**
	 * The beans of the Spring XML with the user's keystore, the app-data and working folders in the
	 * temp folder, a factory default whose updates come from the stand-in on its free port, no
	 * binding to the settings dialog, a PVG service that sends nothing, and the shipped trusted list
	 * (as the start-up's OtisCheck sets it).
	 */
	private DefaultListableBeanFactory loadBeans() throws Exception {
		Path keystore = dir.resolve("gebruiker.p12");
		// The user's keystore under PASSWORD, holding the key pair each .bin is made for, given to
		// the beans as pvg.p12file.
		Files.write(keystore, TestKeys.p12(userKeys, user, PASSWORD));
		Path factoryDefault = dir.resolve("factory-default.xml");
		// The update URL in the factory default becomes this host's URL; updateUrl reads host, so
		// serve must already have run.
		Files.writeString(factoryDefault, shippedRepository().replace("http://127.0.0.1:8480/resources/xsd-repository.bin", updateUrl()));
		Files.createDirectories(dir.resolve("appdata"));

		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
		factory.getBeanDefinition("pvgService").getPropertyValues().add("destinationsProvider", new DontSendDestinationsProvider());
		factory.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", dir.resolve("appdata").toString());
		factory.getBeanDefinition("xsdRepositoryManager").getPropertyValues().removePropertyValue("contextConfigurer");
		// The repository manager starts from this file rather than its configured default.
		factory.getBeanDefinition("xsdRepositoryManager").getPropertyValues().add("factoryDefaultUrl", factoryDefault.toUri().toString());
		Properties properties = new Properties();
		try (InputStream in = new ClassPathResource("pvm.properties").getInputStream()) {
			properties.load(in);
		}
		properties.setProperty("temporary.working.dir", dir.resolve("work").toString());
		properties.setProperty("pvg.p12file", keystore.toString());
		properties.setProperty("pvg.p12password", PASSWORD);
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(properties);
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		// Placeholders resolved by hand on the plain factory, after all definition changes.
		placeholders.postProcessBeanFactory(factory);
		factory.setBeanExpressionResolver(new StandardBeanExpressionResolver());
		// getBean builds the certificate repository only now, after placeholder resolution, and
		// hands it the shipped trusted list.
		factory.getBean("certificateRepository", CertificateRepository.class)
				.setShippedTTPInformation(new ShippedCertificates().getShippedTTPInformation());
		return factory;
	}

	/**
	 * The shipped factory default with another version and optional invalidAfter, made into a .bin
	 * as the README says: -cryptor on a folder with the XML, the signer's p12 and the user's
	 * certificate.
	 */
	private byte[] repository(String version, String invalidAfter, KeyPair signerKeys, X509Certificate signer) throws Exception {
		// One folder per version, e.g. cryptor-2; two calls with the same version share it and
		// overwrite its files.
		Path folder = Files.createDirectories(dir.resolve("cryptor-" + version));
		// E.g. ("3", "20200101") turns version="1" into version="3" invalidAfter="20200101"; with
		// null only the version changes, and the update URL is replaced as in loadBeans.
		Files.writeString(folder.resolve("xsd-repository.xml"), shippedRepository()
				.replace("version=\"1\"", "version=\"" + version + "\"" + (invalidAfter == null ? "" : " invalidAfter=\"" + invalidAfter + "\""))
				.replace("http://127.0.0.1:8480/resources/xsd-repository.bin", updateUrl()));
		// The signer's key and certificate under the password passed to createBin below.
		Files.write(folder.resolve("signer.p12"), TestKeys.p12(signerKeys, signer, "ondertekenaar"));
		// The user's certificate in DER encoding, the one the .bin is made for.
		Files.write(folder.resolve("gebruiker.cer"), user.getEncoded());
		// createBin's progress output goes to a stream that discards it, and the bytes of the file
		// it creates are returned.
		return Files.readAllBytes(new ResourceCryptor(folder.toString())
				.createBin("ondertekenaar", new PrintStream(PrintStream.nullOutputStream())).toPath());
	}

	/**
	 * The stand-in server on a free port, serving the repository of that version as
	 * resources/xsd-repository.bin.
	 */
	private void serve(String version, String invalidAfter) throws Exception {
		serve(version, invalidAfter, signerKeys, signer);
	}

	private void serve(String version, String invalidAfter, KeyPair signerKeys, X509Certificate signer) throws Exception {
		// host is set first because repository() calls updateUrl, which reads the host's port.
		host = StandInServer.start(0, dir.resolve("standin").toFile());
		Path resources = Files.createDirectories(dir.resolve("standin/resources"));
		// Stored below the server's folder as resources/xsd-repository.bin, the path in updateUrl.
		Files.write(resources.resolve("xsd-repository.bin"), repository(version, invalidAfter, signerKeys, signer));
	}

	private String updateUrl() {
		// Built from the running host's port, so serve must have run first.
		return "http://127.0.0.1:" + host.getAddress().getPort() + "/resources/xsd-repository.bin";
	}

	private static String shippedRepository() throws IOException {
		// Read from the classpath as UTF-8 on each call; the source of the factory default and of
		// each .bin.
		try (InputStream in = new ClassPathResource("serverresource/xsd-repository.xml").getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private File pvmInputXml() {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppName("PVM");
		appInfo.setAppVersion("1.0.0");
		return new PVMInputXMLFile().setDirectory(dir.toString()).setAppInfo(appInfo)
				.addSourceValue("built-in:BSN", "123456782").textUnderData("Inzage gevraagd").asFile();
	}

	private String report(File input) throws IOException {
		// E.g. input zonder-data.xml gives Rap_zonder-data.html.
		return Files.readString(dir.resolve("Rap_" + StringUtils.substringBeforeLast(input.getName(), ".") + ".html"));
	}
}

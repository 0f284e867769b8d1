/*
 * Drives the certificate job by writing new_certificate.properties into the temporary app-data
 * folder, calling execute on a bean taken from a freshly built factory, and then reading back the
 * request file, user.properties and the PKCS12 keystore it names. Every processed request is
 * expected to return code 73. An empty file is expected to come back as a sample to fill in. A
 * refusal is expected to be written into the file with the input kept, and a success to encrypt
 * the password into user.properties and remove it from the request. The second test prepares the
 * CA's activation codes and allowed e-mail domains as files the StandInServer reads.
 */
package nl.dorvolio.syrira.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.gui.swing.settings.CertificateInputValues;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.crypto.impl.JavaKeystore;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * The certificate job of new_certificate.properties through the bean "commandLineCertificateTool" of
 * pvm-application.xml, with the app-data folder in a temporary folder and the certificate
 * authority, password range API and e-mail host check of the stand-in server.
 */
class CommandLineCertificateToolTest {

	@TempDir
	File temp;

	private HttpServer server;
	private File appData;
	private File request;
	private DefaultListableBeanFactory beans;
	private PasswordDecryptingPropertyPlaceholderConfigurer configurer;

	@BeforeEach
	void setUp() throws Exception {
		// Port 0 gives a free port; the CA files of the second test go under temp/standin.
		server = StandInServer.start(0, new File(temp, "standin"));
		appData = new File(temp, "appdata");
		appData.mkdirs();
		// user.properties is copied from the template; the second test expects its pvg.p12file
		// value, "$P12_PATH", to stay unchanged after a refusal.
		try (InputStream template = new ClassPathResource("templates/user.properties").getInputStream()) {
			Files.copy(template, new File(appData, "user.properties").toPath());
		}
		request = new File(appData, "new_certificate.properties");
		// Built after the server has started, because beans() writes the server's port into the
		// properties.
		beans = beans();
	}

	@AfterEach
	void tearDown() {
		server.stop(0);
	}

	@Test
	void emptyFileGetsASampleAndAFilledSelfSignedRequestMakesTheCertificateOnce() throws Exception {
		// An empty request is expected to produce a fatal result and to be replaced by a sample
		// with translated placeholders, country NL, selfsigned false and a 16-character password.
		Files.writeString(request.toPath(), "");
		ProcessResult result = tool().execute();
		assertEquals(73, result.getReturnCode());
		assertTrue(result.isFatal());
		assertEquals(translator().getText("CommandLineCertificateTool.updateInFile"), result.getMessage());
		Properties sample = load(request);
		assertEquals(translator().getText("certificate.field.name.placeholder"), sample.getProperty("name"));
		assertEquals(translator().getText("certificate.field.agb.placeholder"), sample.getProperty("agb"));
		assertEquals("NL", sample.getProperty("country"));
		assertEquals("false", sample.getProperty("selfsigned"));
		assertEquals(16, sample.getProperty("password").length());

		// A self-signed request with an empty activation code, handled without the CA.
		Files.writeString(request.toPath(), request("info@praktijk.nl", "", true));
		assertEquals(73, tool().execute().getReturnCode());

		Properties user = load(new File(appData, "user.properties"));
		File p12 = new File(user.getProperty("pvg.p12file"));
		assertTrue(p12.getName().startsWith("pvm-selfsigned-") && p12.getParentFile().equals(appData), p12.toString());
		String stored = user.getProperty("pvg.p12password");
		// Stored with the prefix "encrypted:"; the rest is decrypted with the configurer that
		// beans() registered as propertyConfigurer.
		assertTrue(stored.startsWith("encrypted:"), stored);
		String password = configurer.getCrypto().decrypt(stored.substring("encrypted:".length()));
		assertEquals("Zeer-geheim-2025", password);
		JavaKeystore keystore = new JavaKeystore(p12.getPath(), password);
		X509Certificate certificate = (X509Certificate) keystore.getCertificate();
		assertTrue(CertificateUtil.checkSelfSigned(certificate));
		// The AGB in the certificate has to match the agb of the request.
		assertEquals("01234567", new CertificateInputValues(CertificateInfo.of(certificate)).getRouteSpecificValue("AGB"));
		Properties done = load(request);
		assertTrue(done.containsKey("pvm.internal.success"));
		assertNull(done.getProperty("password"), "the password is only in user.properties");

		// the next start finds no new request
		assertNull(tool().execute());
		// Properties.equals compares every key and value, so the third run must leave
		// user.properties unchanged.
		assertEquals(user, load(new File(appData, "user.properties")));
	}

	@Test
	void caSignedRequestWithTheStandInsCodeIsSignedByTheStandInCaAndRefusalsAreWrittenIntoTheFile() throws Exception {
		File ca = new File(temp, "standin/ca");
		ca.mkdirs();
		// One valid activation code and one allowed e-mail domain for the CA.
		Files.writeString(new File(ca, "activationcodes.txt").toPath(), "AC42GOOD\n");
		Files.writeString(new File(ca, "emaildomains.txt").toPath(), "praktijk.nl\n");

		// A wrong code is expected to put the CA's refusal text into pvm.internal.failure and to
		// keep the password for the next try.
		Files.writeString(request.toPath(), request("info@praktijk.nl", "AC42WRONG", false));
		assertEquals(73, tool().execute().getReturnCode());
		assertEquals("Onbekende of al gebruikte activeringscode.", load(request).getProperty("pvm.internal.failure"));
		assertEquals("Zeer-geheim-2025", load(request).getProperty("password"), "the input stays for the next try");

		// An e-mail address outside the allowed domain is refused with a translated message, and
		// no certificate path is written to user.properties.
		Files.writeString(request.toPath(), request("info@elders.nl", "AC42GOOD", false));
		assertEquals(73, tool().execute().getReturnCode());
		assertEquals(translator().getText("certificate.field.email.domain"), load(request).getProperty("pvm.internal.failure"));
		assertEquals("$P12_PATH", load(new File(appData, "user.properties")).getProperty("pvg.p12file"));

		Files.writeString(request.toPath(), request("info@praktijk.nl", "AC42GOOD", false));
		// Adds an INFO appender with layout "%m%n" to the root logger, so each message is written
		// as a line of its own; it is removed in finally so it does not outlive this run.
		StringWriter log = new StringWriter();
		LoggerContext logging = (LoggerContext) LogManager.getContext(false);
		WriterAppender appender = WriterAppender.newBuilder().setName("progress").setTarget(log)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		logging.getConfiguration().getRootLogger().addAppender(appender, Level.INFO, null);
		logging.updateLoggers();
		try {
			assertEquals(73, tool().execute().getReturnCode());
		} finally {
			logging.getConfiguration().getRootLogger().removeAppender("progress");
			logging.updateLoggers();
		}
		// The newline comes from the layout and shows that the message stands on its own line.
		assertTrue(log.toString().contains("Sending CSR...\n"), log.toString());
		// the stand-in answers "pending" first
		assertTrue(log.toString().contains("Downloading certificate (2/10)"), log.toString());

		Properties user = load(new File(appData, "user.properties"));
		String password = configurer.getCrypto().decrypt(user.getProperty("pvg.p12password").substring("encrypted:".length()));
		X509Certificate certificate = (X509Certificate) new JavaKeystore(user.getProperty("pvg.p12file"), password).getCertificate();
		// The server's CA keystore, password "standin", alias "ca"; verify throws when the
		// certificate was not signed with its key.
		KeyStore standinCa = KeyStore.getInstance("PKCS12");
		try (InputStream in = new ClassPathResource("standin/standin-ca.p12").getInputStream()) {
			standinCa.load(in, "standin".toCharArray());
		}
		certificate.verify(standinCa.getCertificate("ca").getPublicKey());
		// The OU carries both the activation code and the AGB of the request.
		assertTrue(certificate.getSubjectX500Principal().getName().contains("OU=ZTTP/AC:AC42GOOD/AGB:01234567/"));
		assertTrue(load(request).containsKey("pvm.internal.success"));
		// A successful request removes its code from activationcodes.txt, so the code cannot be
		// used twice.
		assertFalse(Files.readString(new File(ca, "activationcodes.txt").toPath()).contains("AC42GOOD"), "the code is used up");
	}

	/**
	 * Builds a request in properties format with fixed practice details; only the e-mail address,
	 * the activation code and the self-signed flag vary.
	 */
	private static String request(String email, String activationCode, boolean selfSigned) {
		return "name=Huisartsenpraktijk De Linde\ndepartment=Balie\naddress=Lindelaan 12\npostalcode=1234 AB\n"
				+ "city=Utrecht\nemail=" + email + "\nagb=01234567\nactivationcode=" + activationCode
				+ "\npassword=Zeer-geheim-2025\nselfsigned=" + selfSigned + "\n";
	}

	private CommandLineCertificateTool tool() {
		return beans.getBean("commandLineCertificateTool", CommandLineCertificateTool.class);
	}

	private ITranslator translator() {
		return beans.getBean("translator", ITranslator.class);
	}

	/**
	 * The beans of pvm-application.xml with pvm.properties pointing at the stand-in, the app-data
	 * and working folders in the temporary folder, and a context configurer without the runner
	 * (its context is already refreshed, as the program's is).
	 */
	private DefaultListableBeanFactory beans() throws IOException {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
		Properties properties = new Properties();
		try (InputStream in = new ClassPathResource("pvm.properties").getInputStream()) {
			properties.load(in);
		}
		String standin = "http://127.0.0.1:" + server.getAddress().getPort();
		for (String name : properties.stringPropertyNames()) {
			properties.setProperty(name, properties.getProperty(name).replace("http://127.0.0.1:8480", standin));
		}
		properties.setProperty("temporary.working.dir", new File(temp, "work").getPath());
		properties.setProperty("certificate.ca.poll.interval", "10");
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(properties);
		// Placeholders that the given properties cannot fill stay as they are instead of failing
		// the bean factory.
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		placeholders.postProcessBeanFactory(factory);
		// A plain bean factory has no expression resolver, so #{...} expressions in the XML would
		// not be evaluated without this line.
		factory.setBeanExpressionResolver(new StandardBeanExpressionResolver());

		// Bean definitions are only read when a bean is created, so these changes must come before
		// the first getBean call.
		factory.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", appData.getPath())
				.add("notSendDirectory", new File(temp, "notsent").getPath());
		factory.getBeanDefinition("contextConfigurer").getPropertyValues().removePropertyValue("pvmRunner");
		configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
		configurer.setPropertiesUtil(factory.getBean("propertiesUtil", PropertiesUtil.class));
		// The XML's own configurer is replaced by this instance, so the tests can decrypt the
		// stored password with the same crypto.
		factory.removeBeanDefinition("propertyConfigurer");
		factory.registerSingleton("propertyConfigurer", configurer);
		// A plain bean factory creates singletons only when asked, so this bean is made here
		// before the tool runs.
		factory.getBean("passwordRangeUrl");
		GenericApplicationContext refreshed = new GenericApplicationContext();
		refreshed.refresh();
		factory.getBean("contextConfigurer", PVMRunnerContextConfigurer.class).setApplicationContext(refreshed);
		return factory;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		// Reads the file as UTF-8 through a Reader; Properties.load on an InputStream would read
		// it as ISO-8859-1.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}
}

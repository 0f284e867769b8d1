/*
 * Drives full processing runs over fixed-width record files and a generated PVM input XML through
 * the Spring-wired processor, then inspects what each run leaves in the temp folder. Each run sets
 * the input as the selected file of the wizardState bean, passes it through NameFileValidator and
 * then calls runProcessing with a display controller. Beans are loaded lazily on the first run of
 * each test method. The checks cover the exit code, the wizard results, the HTML report and the
 * nested zips, where pseudonym lines and data lines are matched by their shared link number.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.syrira.pvm.service.preprocessor.impl.NameFileValidator;
import nl.dorvolio.syrira.pvm.service.pvg.impl.DontSendDestinationsProvider;
import nl.dorvolio.syrira.pvm.service.validator.impl.ParseResultValidatorImpl;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.crypto.impl.TestKeys;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * The console job on the beans of META-INF/pvm-application.xml (the file's validators, then
 * "pvmFileProcessor" and what it joins), with a destinations provider that sends nothing, so the packed zip stays in the working
 * folder.
 */
class FileProcessingJobTest {

	@TempDir
	Path dir;

	/**
	 * Built lazily by run; JUnit makes a new test instance per method, so each test gets its own
	 * factory and beans, shared by all runs within that test.
	 */
	private DefaultListableBeanFactory beans;

	@Test
	void recordFileIsPseudonymisedReportedAndPacked() throws Exception {
		// Four clients with a trailer count of 4, against the chunk size of 2 set in loadBeans;
		// the last client has no BSN, an all-zero birth date and no surname.
		File input = recordFile("data.txt", 4,
				client("123456782", "19800101", "1", "Jansen", "0011"),
				client("111222333", "19750615", "2", "de Vries-Bakker", "0022"),
				client("123456789", "19600101", "1", "Pietersen", "0033"),
				client("", "00000000", "0", "", "0044"));
		// Valid for only 10 days, so the report is expected to warn that it expires soon; its
		// notAfter date builds the expected report text below.
		X509Certificate certificate = userCertificate(10);

		assertEquals(AppExitCode.EXIT_CODE_SUCCESS, run(input, new IgnoreDisplayController()));
		assertEquals(2, wizardState().getValidationResult());

		String report = Files.readString(dir.resolve("Rap_data.html"));
		assertFalse(report.contains("$"), "template fully rendered");
		// SimpleDateFormat renders the expiry as day-month-year with dashes, in the default time
		// zone, as the report shows it.
		assertTrue(report.contains("<td>Zorgaanbieder Test, geldig tot "
				+ new SimpleDateFormat("dd-MM-yyyy").format(certificate.getNotAfter()) + " <span class=\"fatal\">(verloopt binnenkort)"), report);
		assertTrue(report.contains("<td>2004</td>") && report.contains("<td>3001</td>"));
		assertTrue(report.contains("123456789"), "details list the bad BSN");

		// The packed file ends in .zip.enc but is read here as a plain zip: pseudonyms.dat, itself
		// a zip holding data_header.html and temp.txt, and pseudonyms.pvg.
		Map<String, byte[]> zip = unzip(Files.readAllBytes(packedZip()));
		Map<String, byte[]> payload = unzip(zip.get("pseudonyms.dat"));
		assertFalse(new String(payload.get("data_header.html"), StandardCharsets.UTF_8).contains("123456789"),
				"the header that is sent has no details");
		// Data lines and pseudonym lines are both keyed by link number, and the pseudonym file
		// must have one line per client, the one without any identity included.
		Map<String, String> data = byLinkNumber(payload.get("temp.txt"));
		Map<String, String> pseudonyms = byLinkNumber(zip.get("pseudonyms.pvg"));
		assertEquals(4, pseudonyms.size());
		// Each pseudonym is the hex SHA3-256 of "kind:value"; for GGN the value is birth date,
		// gender and upper-cased surname, e.g. 19800101 + 1 + surname, with the BSN pseudonym
		// first and a tab between them.
		assertEquals(pseudonyms.keySet(), data.keySet());
		// every record's data is linked to that record's pseudonyms
		assertEquals("BSN=" + sha3("BSN:123456782") + "\tGGN=" + sha3("GGN:198001011JANSEN"), linked(pseudonyms, data, "uren=0011"));
		assertTrue(linked(pseudonyms, data, "uren=0022").startsWith("BSN=" + sha3("BSN:111222333") + "\tGGN="));
		// The client with BSN 123456789 is expected to get only a GGN pseudonym, while the report
		// lists that BSN.
		assertEquals("GGN=" + sha3("GGN:196001011PIETERSEN"), linked(pseudonyms, data, "uren=0033"));
		// The client with no identity still has a pseudonym line, but nothing follows its link
		// number, so byLinkNumber maps it to an empty string.
		assertEquals("", linked(pseudonyms, data, "uren=0044"));
		// Surnames must not reach the data file that is sent.
		assertFalse(new String(payload.get("temp.txt"), StandardCharsets.UTF_8).contains("Jansen"));
	}

	@Test
	void pvmInputXmlIsPseudonymisedAndPacked() throws Exception {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppName("PVM");
		appInfo.setAppVersion("1.0.0");
		// Two records in the temp folder: the first with an AGB and BSN 123456782 as source
		// values, data text and an AGB attribute; the second with only BSN 123456789 and its own
		// text.
		File input = new PVMInputXMLFile().setDirectory(dir.toString()).setAppInfo(appInfo)
				.addSourceValue("AGB", "01234567").addSourceValue("built-in:BSN", "123456782")
				.textUnderData("Inzage gevraagd").addAttribute("AGB", "01234567")
				.addRecord().addSourceValue("built-in:BSN", "123456789").textUnderData("Wissen gevraagd")
				.asFile();
		// A year-long certificate, so the report must not carry the expiry warning; the
		// certificate itself is not needed here.
		userCertificate(365);

		assertEquals(AppExitCode.EXIT_CODE_SUCCESS, run(input, new IgnoreDisplayController()));
		// The report name is "Rap_" plus the input name without its last extension, e.g. input
		// x.xml gives Rap_x.html.
		String report = Files.readString(dir.resolve("Rap_" + StringUtils.substringBeforeLast(input.getName(), ".") + ".html"));
		assertTrue(report.contains("<td>Zorgaanbieder Test, geldig tot ") && !report.contains("verloopt binnenkort"), report);
		assertTrue(report.contains("<td>2004</td>") && report.contains("<td>3001</td>"));

		Map<String, byte[]> zip = unzip(Files.readAllBytes(packedZip()));
		Map<String, String> data = byLinkNumber(unzip(zip.get("pseudonyms.dat")).get("temp.txt"));
		Map<String, String> pseudonyms = byLinkNumber(zip.get("pseudonyms.pvg"));
		assertEquals(2, pseudonyms.size());
		String first = linked(pseudonyms, data, "Inzage gevraagd");
		// The first record gets a pseudonym for both its BSN and its AGB source value; their order
		// in the line is not checked.
		assertTrue(first.contains("BSN=" + sha3("BSN:123456782")) && first.contains("AGB=" + sha3("AGB:01234567")), first);
		// As in the record file, BSN 123456789 yields no pseudonym, leaving the second record an
		// empty pseudonym line.
		assertEquals("", linked(pseudonyms, data, "Wissen gevraagd"));
	}

	@Test
	void fatalFindingsEndWith20AndPackNothing() throws Exception {
		// The trailer claims 3 records while only one client record follows; the report must then
		// carry code 1105.
		File wrongCount = recordFile("count.txt", 3, client("123456782", "19800101", "1", "Jansen", "0011"));
		assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run(wrongCount, new IgnoreDisplayController()));
		assertTrue(Files.readString(dir.resolve("Rap_count.html")).contains("<td>1105</td>"));

		File noIdentity = recordFile("empty.txt", 1, client("", "00000000", "0", "", "0011"));
		// With this system property set, the record that yields no pseudonym is expected to end
		// the run as fatal; it is cleared in finally so later tests run without it.
		System.setProperty(ParseResultValidatorImpl.PSEUDONYM_COUNT_FATAL, "true");
		try {
			assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run(noIdentity, new IgnoreDisplayController()));
		} finally {
			System.clearProperty(ParseResultValidatorImpl.PSEUDONYM_COUNT_FATAL);
		}
		assertTrue(Files.readString(dir.resolve("Rap_empty.html")).contains("<td>3002</td>"));
		// Neither run may leave a packed zip; both runs of this test share the same beans and
		// working folder.
		assertNull(packedZipOrNull());
	}

	@Test
	void declinedSendingPacksNothingAndEndsWithTheControllersAbortCode() throws Exception {
		File input = recordFile("data.txt", 1, client("123456789", "19800101", "1", "Jansen", "0011"));
		// A one-element array, because the anonymous controller can capture only effectively final
		// locals yet must hand back the result it was asked to confirm.
		ProcessingResult[] asked = new ProcessingResult[1];
		AppExitCode exitCode = run(input, new IgnoreDisplayController() {
			@Override
			public boolean confirmSend(ProcessingResult result) {
				asked[0] = result;
				return false;
			}

			@Override
			public AppExitCode getExitCodeOnAbort() {
				return AppExitCode.EXIT_CODE_NON_FATAL_VALIDATION_ERR;
			}
		});

		assertEquals(AppExitCode.EXIT_CODE_NON_FATAL_VALIDATION_ERR, exitCode);
		// The only client has BSN 123456789, so the result has an error yet one pseudonym, its
		// GGN, was generated.
		assertTrue(asked[0].isThereAnyError());
		assertEquals(1, asked[0].getGeneratedPseudonymCount());
		assertEquals(6, wizardState().getSendingResult());
		assertNull(packedZipOrNull());
	}

	private AppExitCode run(File input, IgnoreDisplayController controller) throws Exception {
		// Loading on first use lets a test write user.properties into the app-data folder before
		// any bean is built.
		if (beans == null) {
			beans = loadBeans();
		}
		// Set on the wizardState bean before both the check and the processing run.
		wizardState().setSelectedFile(input);
		// the pre-processing of the console and the wizard: the validators of the file's kind
		NameFileValidator check = new NameFileValidator();
		check.setDataDeliveryProcessingConfiguration(beans.getBean("dataDeliveries", List.class));
		// Null means the file passed the pre-processing check; any refusal fails the test here.
		assertNull(check.validate(input));
		return beans.getBean("pvmFileProcessor", PvmFileProcessor.class).runProcessing(controller);
	}

	private WizardState wizardState() {
		return beans.getBean("wizardState", WizardState.class);
	}

	/**
	 * The beans of the Spring XML with pvm.properties, the working folder in the temp folder, chunks
	 * of 2 records and a PVG service whose destinations provider gives no destination.
	 */
	private DefaultListableBeanFactory loadBeans() throws IOException {
		// A bare factory rather than an application context, so the placeholder configurer and the
		// expression resolver are applied by hand below.
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
		// Definitions are changed before any getBean call, so every bean is built from the changed
		// definitions.
		factory.getBeanDefinition("pvgService").getPropertyValues().add("destinationsProvider", new DontSendDestinationsProvider());
		// the repository of XML schemas: its cache in a folder that it cannot create, so it keeps to
		// the shipped factory default, and no binding to the settings dialog
		factory.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", dir.resolve("appdata").toString());
		PropertiesUtil noCache = new PropertiesUtil();
		noCache.setAppDataDirectory(dir.resolve("no-cache").toString());
		factory.getBeanDefinition("xsdRepositoryManager").getPropertyValues().removePropertyValue("contextConfigurer");
		factory.getBeanDefinition("xsdRepositoryManager").getPropertyValues().add("propertiesUtil", noCache);
		Properties properties = new Properties();
		try (InputStream in = new ClassPathResource("pvm.properties").getInputStream()) {
			properties.load(in);
		}
		// Overrides of the shipped pvm.properties: the working folder, where packedZipOrNull
		// looks, and the chunk size.
		properties.setProperty("temporary.working.dir", dir.resolve("work").toString());
		properties.setProperty("pvm.records.per.chunk", "2");
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(properties);
		// Placeholders without a value are left as they are instead of failing the load.
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		// A plain factory runs no bean factory post-processors by itself, so placeholders are
		// resolved here, after all definition changes.
		placeholders.postProcessBeanFactory(factory);
		// Needed for #{...} expressions in the XML, which a plain factory otherwise leaves
		// unevaluated.
		factory.setBeanExpressionResolver(new StandardBeanExpressionResolver());
		return factory;
	}

	/**
	 * user.properties in the app-data folder naming a PKCS#12 file whose certificate, issued by a
	 * CA, is valid for the given number of days.
	 */
	private X509Certificate userCertificate(int days) throws Exception {
		// The issuing key is a second fresh pair used only to sign; its public half is not kept.
		KeyPair user = TestKeys.rsa();
		X509Certificate certificate = TestKeys.certificate("CN=Zorgaanbieder Test,O=Test,C=NL", user, "CN=Test CA,C=NL",
				TestKeys.rsa().getPrivate(), days);
		Path appData = Files.createDirectories(dir.resolve("appdata"));
		// The PKCS#12 holds the user's key and certificate under the password that user.properties
		// names below.
		Files.write(appData.resolve("user.p12"), TestKeys.p12(user, certificate, "geheim"));
		Properties userProperties = new Properties();
		userProperties.setProperty("pvg.p12file", appData.resolve("user.p12").toString());
		userProperties.setProperty("pvg.p12password", "geheim");
		// Written into appdata, the folder loadBeans gives the propertiesUtil bean, so this must
		// run before the first run loads the beans.
		try (OutputStream out = Files.newOutputStream(appData.resolve("user.properties"))) {
			userProperties.store(out, null);
		}
		return certificate;
	}

	private File recordFile(String name, int count, String... clients) throws IOException {
		// Header record, the clients, then a trailer of "99" and the count left-padded to seven
		// digits, e.g. count 4 gives 990000004; the count is passed apart from the clients so a
		// wrong trailer can be tested.
		StringBuilder text = new StringBuilder(record("01" + "301" + "0100" + "5501" + "20250101"));
		for (String client : clients) {
			text.append(client);
		}
		text.append(record("99" + StringUtils.leftPad(String.valueOf(count), 7, '0')));
		File file = dir.resolve(name).toFile();
		// ISO-8859-1, one byte per character.
		Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
		return file;
	}

	private static String client(String bsn, String dateOfBirth, String gender, String surname, String hours) {
		// "02", BSN padded to 9, birth date, gender, surname padded to 25, then fixed text and the
		// hours, 64 characters in all; the hours reach the data file and are the text that linked
		// searches for.
		return record("02" + StringUtils.rightPad(bsn, 9) + dateOfBirth + gender + StringUtils.rightPad(surname, 25)
				+ "CIZ " + "20240101" + "VV4" + hours);
	}

	private static String record(String fields) {
		// Each record is padded to 80 characters and ends in CRLF; longer field text is not cut.
		return StringUtils.rightPad(fields, 80) + "\r\n";
	}

	private Path packedZip() throws IOException {
		Path zip = packedZipOrNull();
		assertTrue(zip != null, "a packed zip in the working folder");
		return zip;
	}

	private Path packedZipOrNull() throws IOException {
		// Searches the working folder and its subfolders and returns the first file ending in
		// .zip.enc in walk order, or null when there is none.
		try (Stream<Path> files = Files.walk(dir.resolve("work"))) {
			return files.filter(p -> p.toString().endsWith(".zip.enc")).findFirst().orElse(null);
		}
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads only the current entry; an entry name seen twice keeps its last
			// content.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	/**
	 * Lines "number[TAB rest]" by number, the rest without its leading tab.
	 */
	private static Map<String, String> byLinkNumber(byte[] file) {
		Map<String, String> lines = new HashMap<>();
		// Splitting on \n drops trailing empty strings, so a final newline adds no entry; a line
		// without a tab maps to an empty rest, and a repeated number keeps its last line.
		for (String line : new String(file, StandardCharsets.UTF_8).split("\n")) {
			lines.put(StringUtils.substringBefore(line, "\t"), StringUtils.substringAfter(line, "\t"));
		}
		return lines;
	}

	/**
	 * The pseudonyms of the one record whose medical data contains the text.
	 */
	private static String linked(Map<String, String> pseudonyms, Map<String, String> data, String text) {
		// The text must occur in exactly one data line; the assert message names the text when it
		// matches none or several.
		List<String> numbers = data.entrySet().stream().filter(e -> e.getValue().contains(text)).map(Map.Entry::getKey)
				.toList();
		assertEquals(1, numbers.size(), text);
		return pseudonyms.get(numbers.getFirst());
	}

	private static String sha3(String input) {
		try {
			// Lower-case hex of SHA3-256 over the ISO-8859-1 bytes, the form the pseudonym lines
			// are compared in; the checked exception is wrapped so the method can sit inside
			// expressions.
			return Hex.encodeHexString(MessageDigest.getInstance("SHA3-256").digest(input.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new UncheckedIOException(new IOException(e));
		}
	}
}

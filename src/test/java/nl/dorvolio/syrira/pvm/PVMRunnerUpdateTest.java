/*
 * Runs one update scenario twice: once as is, and once with certificate.backup.dir removed from
 * pvm.properties. The scenario writes pvm, internal, gpvm and proxy-less user settings into a
 * temporary app-data folder and an update zip with one entry into the application folder. It then
 * builds the beans from pvm-application.xml with pvm's values as placeholders. The calls follow
 * this order: createPvgProperties, then initializeProperties, setInputFilePath, initAndUpdate and
 * run. Run is expected to return the restart code with the entry unpacked, the zip deleted, and
 * the user and pvm settings kept.
 */
package nl.dorvolio.syrira.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.expression.StandardBeanExpressionResolver;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;

/**
 * The start of a console run with gpvm.update.state=LOCAL_ZIP and an update zip in the application
 * folder, on the "pvmRunner" bean of pvm-application.xml (its settings files in a temporary app-data
 * folder), called as PVMRunnerContextConfigurer calls it.
 */
class PVMRunnerUpdateTest {

	@TempDir
	File temp;

	@Test
	void localZipIsUnpackedAndEndsWithRestartAlsoWithoutProxySettings() throws Exception {
		// null removes no key; the user.properties without proxy keys is written in both cases.
		localZipIsUnpackedAndEndsWithRestart(null);
	}

	/** An older pvm.properties without the certificate backup folder. */
	@Test
	void localZipIsUnpackedAndEndsWithRestartAlsoWithoutAFolderSetting() throws Exception {
		localZipIsUnpackedAndEndsWithRestart("certificate.backup.dir");
	}

	private void localZipIsUnpackedAndEndsWithRestart(String absentPvmKey) throws Exception {
		File appData = new File(temp, "appdata");
		File appDir = new File(temp, "app");
		appData.mkdirs();
		appDir.mkdirs();
		Properties pvm = load("pvm.properties");
		// Points the settings at the temporary folder; the last assertion expects this value to
		// survive the update.
		pvm.setProperty("appdata.dir", appData.getPath());
		pvm.setProperty("temporary.working.dir", new File(temp, "work").getPath());
		if (absentPvmKey != null) {
			pvm.remove(absentPvmKey);
		}
		store(pvm, new File(appData, "pvm.properties"));
		store(load("META-INF/internal.properties"), new File(appData, "internal.properties"));
		Files.writeString(new File(appData, "gpvm.properties").toPath(), "gpvm.update.state=LOCAL_ZIP\n");
		// a user.properties without the optional proxy keys
		Files.writeString(new File(appData, "user.properties").toPath(), "pvg.p12file=mijn.p12\npvg.p12password=geheim\n");
		// Holds one entry, conf/notes.txt with the text "nieuw", which the test expects to find
		// unpacked under the application folder.
		File zip = new File(appDir, "update_SYRIRA_1.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("conf/notes.txt"));
			out.write("nieuw".getBytes(StandardCharsets.UTF_8));
		}

		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("META-INF/pvm-application.xml"));
		beans.getBeanDefinition("propertiesUtil").getPropertyValues().add("appDataDirectory", appData.getPath());
		// Drops the runner's GUI controller, so the run starts without a screen.
		beans.getBeanDefinition("pvmRunner").getPropertyValues().removePropertyValue("guiController");
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(pvm);
		// Leaves unfilled placeholders as they are, so the run without certificate.backup.dir
		// still builds its beans.
		placeholders.setIgnoreUnresolvablePlaceholders(true);
		placeholders.postProcessBeanFactory(beans);
		// Needed for #{...} expressions, which a plain bean factory does not evaluate.
		beans.setBeanExpressionResolver(new StandardBeanExpressionResolver());

		beans.getBean("propertiesUtil", PropertiesUtil.class).createPvgProperties(null);
		PVMRunner runner = beans.getBean("pvmRunner", PVMRunner.class);
		runner.initializeProperties();
		runner.setInputFilePath(new File(temp, "data.txt").getPath());
		runner.initAndUpdate(appDir);

		// The restart code is expected right after the local zip has been applied.
		assertEquals(AppExitCode.EXIT_CODE_RESTART, runner.run());
		assertEquals("nieuw", Files.readString(new File(appDir, "conf/notes.txt").toPath()));
		// The zip is expected to be deleted once it has been unpacked.
		assertFalse(zip.exists());
		assertEquals("mijn.p12", load(new File(appData, "user.properties")).getProperty("pvg.p12file"));
		assertEquals(appData.getPath(), load(new File(appData, "pvm.properties")).getProperty("appdata.dir"));
	}

	private static Properties load(String resource) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new ClassPathResource(resource).getInputStream()) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Reads the file as ISO-8859-1, the encoding Properties.load uses for a stream.
	 */
	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	private static void store(Properties properties, File file) throws Exception {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			// With a null comment, store still writes a timestamp comment line before the entries.
			properties.store(out, null);
		}
	}
}

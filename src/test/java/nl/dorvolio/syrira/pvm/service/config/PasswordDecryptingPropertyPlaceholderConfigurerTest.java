/*
 * Tests PasswordDecryptingPropertyPlaceholderConfigurer, whose crypto encrypts with a key kept as
 * a file in the app-data folder. The first test encrypts a password with one configurer and stores
 * it in user.properties. A second configurer on the same folder then resolves it through a Spring
 * context, and a plain property passes through unchanged. The second test shows that a value
 * encrypted with another folder's key is kept as stored and is decrypted only by a configurer on
 * that folder.
 */
package nl.dorvolio.syrira.pvm.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

/**
 * Passwords stored as "encrypted:..." in user.properties reach the Spring placeholders in plain
 * form, with the key of this installation.
 */
class PasswordDecryptingPropertyPlaceholderConfigurerTest {

	/**
	 * A fresh folder for each test, so each test starts without a key file.
	 */
	@TempDir
	Path appData;

	/**
	 * Each call builds a new PropertiesUtil and configurer. Two configurers on the same folder can
	 * share a key only through the key file.
	 */
	private PasswordDecryptingPropertyPlaceholderConfigurer configurer(Path appDataDir) {
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(appDataDir.toString());
		PasswordDecryptingPropertyPlaceholderConfigurer configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
		configurer.setPropertiesUtil(propertiesUtil);
		return configurer;
	}

	@Test
	void encryptedUserPropertyReachesPlaceholderInPlainForm() throws Exception {
		// what the settings dialog stores
		String stored = "encrypted:" + configurer(appData).getCrypto().encrypt("geheim wachtwoord");
		// The stored form must not be the password with the prefix added in plain text.
		assertNotEquals("encrypted:geheim wachtwoord", stored);
		// Encrypting leaves the key file in the app-data folder, where the next configurer reads
		// it.
		assertTrue(Files.isRegularFile(appData.resolve(PasswordDecryptingPropertyPlaceholderConfigurer.KEY_FILE_NAME)));
		Path userProperties = appData.resolve("user.properties");
		// ISO-8859-1 is the charset Properties.load(InputStream) reads, so the file is decoded as
		// written.
		Files.writeString(userProperties, "pvg.p12password=" + stored + "\nhttp.proxyUser=jan\n", StandardCharsets.ISO_8859_1);

		// A second configurer must decrypt with the key that the first one wrote to the file.
		PasswordDecryptingPropertyPlaceholderConfigurer configurer = configurer(appData);
		configurer.setLocations(new FileSystemResource(userProperties.toFile()));
		configurer.afterPropertiesSet();
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// As a registered singleton it is found as a BeanFactoryPostProcessor during refresh,
			// so placeholders are replaced before the beans below are created.
			context.getBeanFactory().registerSingleton("propertyConfigurer", configurer);
			context.registerBeanDefinition("password", bean("${pvg.p12password}"));
			context.registerBeanDefinition("user", bean("${http.proxyUser}"));
			context.refresh();
			assertEquals("geheim wachtwoord", context.getBean("password"));
			// A value without the prefix is passed through as written.
			assertEquals("jan", context.getBean("user"));
		}
	}

	@Test
	void valueOfAnotherInstallationIsLeftAsStored() throws Exception {
		Path other = Files.createDirectories(appData.resolve("other"));
		// This value is encrypted with the key of the "other" folder, not the key of appData.
		String stored = "encrypted:" + configurer(other).getCrypto().encrypt("geheim");
		Properties properties = new Properties();
		properties.setProperty("pvg.p12password", stored);

		// With the wrong key the value stays as stored and no exception is thrown.
		configurer(appData).convertProperties(properties);
		assertEquals(stored, properties.getProperty("pvg.p12password"));

		// The same Properties object is changed in place, and the configurer with the matching key
		// decrypts it.
		configurer(other).convertProperties(properties);
		assertEquals("geheim", properties.getProperty("pvg.p12password"));
	}

	/**
	 * Builds a String bean whose single constructor argument is the placeholder text, so the
	 * bean's value is whatever the configurer resolves it to.
	 */
	private static RootBeanDefinition bean(String value) {
		RootBeanDefinition definition = new RootBeanDefinition(String.class);
		definition.getConstructorArgumentValues().addGenericArgumentValue(value);
		return definition;
	}
}

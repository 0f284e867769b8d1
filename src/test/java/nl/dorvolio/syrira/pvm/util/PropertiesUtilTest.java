package nl.dorvolio.syrira.pvm.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings files where they may be absent: user.properties in the app-data folder, and
 * pvm.properties and internal.properties on the classpath (hidden here by a class loader).
 */
class PropertiesUtilTest {

	@TempDir
	File appData;

	@Test
	void withoutUserPropertiesTheUserSettingsAreEmpty() {
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(appData.getPath());

		assertTrue(propertiesUtil.loadUserProperties(null).isEmpty());
	}

	@Test
	void withoutPvmOrInternalPropertiesOnTheClasspath() throws Exception {
		Object withoutPvm = withoutOnTheClasspath("pvm.properties", "META-INF/pvm.properties");
		assertNull(withoutPvm.getClass().getMethod("getAppDataDir").invoke(withoutPvm));

		File user = new File(appData, "user.properties");
		Files.writeString(user.toPath(), "pvg.p12file=mijn.p12\n");
		Object withoutInternal = withoutOnTheClasspath("internal.properties", "META-INF/internal.properties");
		withoutInternal.getClass().getMethod("setAppDataDirectory", String.class).invoke(withoutInternal, appData.getPath());
		// pvg.properties is left as it is (no working folder is set, so writing it would fail)
		withoutInternal.getClass().getMethod("createPvgProperties", File.class).invoke(withoutInternal, user);
	}

	/** A PropertiesUtil of a class loader of the test's class path that does not find the names given. */
	private static Object withoutOnTheClasspath(String... names) throws Exception {
		List<URL> urls = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL findResource(String name) {
				return Set.of(names).contains(name) ? null : super.findResource(name);
			}
		};
		return loader.loadClass(PropertiesUtil.class.getName()).getConstructor().newInstance();
	}
}

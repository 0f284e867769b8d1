package nl.dorvolio.syrira.pvm.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for locating classes on disk.
 */
public final class ClassUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClassUtils.class);

	private ClassUtils() {
	}

	/**
	 * The jar file or classes directory that holds the class, or null when it cannot be found.
	 */
	public static File getClassLocation(Class<?> clazz) {
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) {
			return null;
		}
		try {
			return new File(codeSource.getLocation().toURI()).getAbsoluteFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			LOGGER.warn("Location of {} unknown: {}", clazz.getName(), codeSource.getLocation(), e);
			return null;
		}
	}
}

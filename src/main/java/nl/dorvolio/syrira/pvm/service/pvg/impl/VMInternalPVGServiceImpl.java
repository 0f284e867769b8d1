/*
 * Runs a PVG main class inside this JVM rather than as a separate process. It builds a class
 * loader over the .jar files in libDir under baseDir, then loads and caches the main class. It
 * calls the class's static String[] entry point reflectively, giving the outgoing file as input
 * and that file's parent directory as the properties argument. The integer result goes to
 * throwExceptionForPvg, and reflection failures become TechErrorException. Once the first send has
 * loaded the class, later calls to the directory or class-name setters no longer change which
 * class runs.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.UploadingException;

import org.apache.log4j.Logger;

public class VMInternalPVGServiceImpl extends BasePvgService {

	private static Logger logger = Logger
			.getLogger(VMInternalPVGServiceImpl.class);
	private static Logger jarLogger = Logger
			.getLogger(VMInternalPVGServiceImpl.class.getName() + ".jars");

	public static final String DEFAULT_MAIN_CLASS_NAME = "nl.syrira.domains.generic.pvm.Pvg";
	/**
	 * Resolved relative to baseDir by composeLibDirFile, giving baseDir/dist by default.
	 */
	public static final String DEFAULT_LIB_DIR = "dist";

	private String libDir = DEFAULT_LIB_DIR;
	private String baseDir;
	private String pvgMainClassName = DEFAULT_MAIN_CLASS_NAME;
	private String mainMethodName = "goPVG";
	/**
	 * True gives the jar loader a null parent, so only the bootstrap loader is consulted before
	 * the jars; false lets this class's own loader resolve classes first.
	 */
	private boolean independentClassloading = true;
	/**
	 * Filled by the first successful resolvePVGMain and never cleared, so every later send reuses
	 * that class and its loader.
	 */
	private Class<?> cachedPVGMain;

	@Override
	public void sendViaPvg(File outgoingFile) throws TechErrorException,
			UploadingException {
		int pvgReturnValue = -1;
		try {
			File directory = composeLibDirFile(baseDir, libDir);
			Class<?> mainClass = resolvePVGMain(pvgMainClassName, directory,
					independentClassloading);
			Method mainMethod = mainClass.getMethod(mainMethodName,
					new Class[] { String[].class });
			pvgReturnValue = invokeStaticEntryPoint(
					mainClass.getClassLoader(),
					new String[] { "-inputfile", outgoingFile.getPath(),
							"-pvgPropertiesFile", outgoingFile.getParent() },
					mainMethod);
			throwExceptionForPvg(pvgReturnValue);

		} catch (ClassNotFoundException cnfe) {
			// Also reached when the lib directory is missing or holds no jars, since the loader
			// then has nothing to search.
			throw new TechErrorException("PVG Installation not found", cnfe);
		} catch (SecurityException e) {
			throw new TechErrorException("PVG main invocation failed: "
					+ e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			throw new TechErrorException("PVG main class '" + pvgMainClassName
					+ "' has no main(String[] args) method", e);
		} catch (IllegalArgumentException e) {
			throw new TechErrorException("PVG main invocation failed: "
					+ e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new TechErrorException("PVG main method not public", e);
		} catch (InvocationTargetException e) {
			// Exceptions thrown by the PVG code itself arrive here wrapped; the PVG's own exception
			// is reported, and only this branch logs it.
			logger.error("Cause:" + e.getMessage(), e);
			throw new TechErrorException("PVG failed: " + e.getTargetException(), e.getTargetException());
		} catch (InstantiationException e) {
			throw new TechErrorException("PVG instantiation failed...", e);
		}
	}

	public Class<?> resolvePVGMain(String className, File jarDirectory,
			boolean independentClassloading) throws ClassNotFoundException {

		// The arguments only matter on the first call; afterwards the cached class is returned
		// even if they differ.
		if (cachedPVGMain == null) {
			URLClassLoader classLoader = null;
			if (independentClassloading) {
				classLoader = new URLClassLoader(retrieveJars(jarDirectory),
						null);
			} else {
				classLoader = new URLClassLoader(retrieveJars(jarDirectory),
						this.getClass().getClassLoader());
			}
			cachedPVGMain = classLoader.loadClass(className);
		}
		return cachedPVGMain;
	}

	private File composeLibDirFile(String parent, String child) {
		File parentFile = new File(parent);
		// Only an existing regular file is rejected; a path that does not exist passes and yields
		// an empty jar list later.
		if (parentFile.isFile()) {
			throw new RuntimeException(
					"Please configure the pvg.directory property to point to a directory, it now points to:"
							+ parent);
		}
		return new File(parentFile, child);
	}

	public URL[] retrieveJars(File directory){
		// retrieves all jar files from the given directory
		File[] jarFiles = directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The match is case-sensitive, so a file named lib.JAR is not added.
				return pathname.exists() && pathname.isFile()
						&& pathname.getName().matches(".*\\.jar$");
			}
		});
		// A missing directory gives no jars, so the main class is not found.
		if (jarFiles == null) {
			jarFiles = new File[0];
		}

		URL[] urls = new URL[jarFiles.length];
		int i = 0;
		for (File jar : jarFiles) {
			try {
				jarLogger.debug("Adding '" + jar.getPath() + "'");

				urls[i] = jar.toURI().toURL();
			} catch (MalformedURLException e) {
				logger.fatal("Java is broken...", e);
				// this should never happen!!!
			}
			i++;
		}
		return urls;
	}

	/**
	 * Invokes the entry point with the specified ClassLoader.
	 *
	 * @param cl
	 *            the class loader to use
	 * @param args
	 *            the arguments
	 *
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private int invokeStaticEntryPoint(ClassLoader cl, String[] args,
			Method entryPoint) throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {
		// The context loader is switched so PVG code that loads through the thread context loader
		// sees its own jars; the finally restores it even when invoke throws.
		ClassLoader tcl = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);

			// The args array is wrapped in an Object[] so it reaches the method as its single
			// String[] parameter instead of being spread as separate arguments; the result is cast
			// to Integer.
			return (Integer) entryPoint.invoke(null, new Object[] { args });
		} finally {
			Thread.currentThread().setContextClassLoader(tcl);
		}
	}

	public void setPvgMainClassName(String pvgMainClassName) {
		this.pvgMainClassName = pvgMainClassName;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public void setLibDir(String libDir) {
		this.libDir = libDir;
	}

	public void setIndependentClassloading(boolean independentClassloading) {
		this.independentClassloading = independentClassloading;
	}

	public void setMainMethodName(String mainMethodName) {
		this.mainMethodName = mainMethodName;
	}

}

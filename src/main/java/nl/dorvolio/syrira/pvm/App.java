package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.console.ConsolePVMController;
import nl.dorvolio.syrira.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.syrira.pvm.preexecution.impl.OtisCheck;
import nl.dorvolio.syrira.pvm.preexecution.impl.VersionCheck;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.WorkingDirServiceImpl;
import nl.dorvolio.syrira.pvm.util.ClassUtils;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.FileSystemResource;

@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class App {

  private static final Logger LOGGER = LoggerFactory.getLogger(App.class);

  private static final String USER_PROPERTIES = "user.properties";

  private static final String ABORT_NON_FATAL = "-abortNonFatal";
  private static final String ABORT_SENDING = "-abortSending";
  private static final String ACCEPT_OTIS_UPDATE = "-acceptOtisUpdate";
  private static final String START_RESOURCE_CRYPTOR = "-cryptor";
  private static final String VERSION_CHECK_ONLY = "-versionCheckOnly";
  private static final String SEND_WITHOUT_PSEUDONYMS = "-sendWithoutPseudonyms";
  private static final String ABORT_WITHOUT_PSEUDONYMS = "-abortWithoutPseudonyms";

  private static String USER_PROPERTIES_LOCATION = "classpath:" + USER_PROPERTIES;

  /**
   * Determines the Pre-Validation Machine (PVM - Pre-Validatie Machine) context,
   * initializes Spring wiring from META-INF/pvm-application.xml and starts the PVM runner.
   */
  public static void main(final String[] args) {

    logJavaAndSystemDetails(LOGGER);

    // Starts from the location of the class itself, a jar file or a classes directory, and climbs
    // two levels to reach the application directory.
    File appDir = ClassUtils.getClassLocation(App.class);
    if (appDir != null && appDir.getParentFile() != null) {
      appDir = appDir.getParentFile();
    }
    // when running in eclipse or java run directly on .class files, sources are located directly in the ./classes dir,
    // dependent jars are present in ./lib
    if (appDir != null && appDir.getParentFile() != null) {
      appDir = appDir.getParentFile();
    }

    // Runs before the application directory check, so "-cryptor" works even when that directory is
    // unknown; any non-null result means the PVM itself is never started. A failure ends the process
    // with its code; 128 (finished) returns, so the cryptor's window, if it opened one, stays.
    Integer ret = launchResourceCryptor(args);
    if (ret != null) {
      if (ret != 128) {
        System.exit(ret);
      }
      return;
    }

    // Without an application directory neither "-C" paths nor the runner can be resolved, so
    // startup stops with exit code 10.
    if (appDir == null) {
      System.exit(AppExitCode.EXIT_CODE_FILE_NOT_FOUND_ERR.value());
    }

    File userPropsFile = checkUserProps(args, appDir);
    // Must run before the Spring context loads, because it sets USER_PROPERTIES_LOCATION, which
    // getUserProperties() hands to beans.
    File userProperties = getUserPropertiesFile(userPropsFile);

    // When both pseudonym flags are given, this one sets the property first, so the later
    // "-sendWithoutPseudonyms" is ignored. A property already set with -D beats both.
    if (isArgumentSet(args, ABORT_WITHOUT_PSEUDONYMS)) {
      handleSendWithoutPseudonyms(true);
    }

    if (isArgumentSet(args, SEND_WITHOUT_PSEUDONYMS)) {
      handleSendWithoutPseudonyms(false);
    }

    String filePath = null;
    if (args.length > 0) {
      filePath = findFilePath(args);
    }

    GenericXmlApplicationContext appCtx = new GenericXmlApplicationContext();
    appCtx.setValidating(false);
    try {
      // throwRuntimeExceptionDuringSpringInit always throws, so the code below never runs on a
      // context that failed to load.
      appCtx.load("classpath:META-INF/pvm-application.xml");
      appCtx.refresh();
    } catch (RuntimeException rte) {
      throwRuntimeExceptionDuringSpringInit(userProperties, rte);
    }
    appCtx.registerShutdownHook();

    PVMRunnerContextConfigurer pvmRunnerContextConfigurer = (PVMRunnerContextConfigurer) appCtx.getBean("contextConfigurer");

    // Only a "-C" argument naming an existing directory becomes the app data directory; a file
    // path only selects user.properties.
    if (userPropsFile != null && userPropsFile.exists() && userPropsFile.isDirectory()) {
    	pvmRunnerContextConfigurer.getPropertiesUtil().setAppDataDirectory(userPropsFile.getPath());
    }

    // set variables depending on input parameters
    ConsolePVMController consolePVMController = (ConsolePVMController) getBeanIfAvailable(appCtx, "consoleController");
    if (consolePVMController != null) {
      consolePVMController.setAbortNonFatal(getAbortNonFatal(args));
      consolePVMController.setAbortSending(getAbortSending(args));
    }

    SwingPVMControllerImpl guiController = (SwingPVMControllerImpl) getBeanIfAvailable(appCtx, "guiController");
    if (guiController != null) {
      guiController.setAbortSending(getAbortSending(args));
    }

    VersionCheck versionCheck = (VersionCheck) getBeanIfAvailable(appCtx, "versionCheck");
    // Version-check-only mode still starts the runner, so this fixed name gives it a file path
    // when none was passed.
    if (setExitOnlyIfRequested(versionCheck, args) && filePath == null) {
      filePath = ".version_check_only.csv";
    }

    String acceptUpdate = getAcceptOtisUpdate(args);
    if (acceptUpdate != null) {
      try {
        Map<String, OtisCheck> beans = appCtx.getBeansOfType(OtisCheck.class);
        // An empty map is turned into a BeansException so it ends up in the same debug-only catch;
        // missing OtisCheck beans never stop startup.
        if (beans.isEmpty()) {
          throw new NoSuchBeanDefinitionException("of type OtisCheck");
        }
        for (OtisCheck otisCheck: beans.values()) {
          otisCheck.setAcceptOtisUpdate(acceptUpdate);
        }
      } catch (BeansException e) {
        LOGGER.debug("no otisCheck-beans available", e);
      }
    }

    // Run folders left by earlier runs (also by runs that ended before processing) go; this run's stays.
    appCtx.getBean(WorkingDirServiceImpl.class).cleanAbandonedWorkingDirs();
    // The properties are created before the runner is initialised and started.
    pvmRunnerContextConfigurer.getPropertiesUtil().createPvgProperties(userProperties);
    pvmRunnerContextConfigurer.initPvmRunner();
    pvmRunnerContextConfigurer.startPvmRunner(filePath, appDir);
  }

  private static void handleSendWithoutPseudonyms(boolean fatal) {
    String key = "pvm.validation.pseudonymCount.fatal";
    // An existing system property, for example from -D, takes precedence over the command-line
    // flag.
    if (!System.getProperties().containsKey(key)) {
      LOGGER.warn(fatal ? "Aborting if no pseudonyms are generated, {}={}" : "Forced sending even if no pseudonyms are generated, {}={}", key, fatal);
      System.setProperty(key, String.valueOf(fatal));
    } else {
      LOGGER.warn("Ignoring command line argument, already set {}={}", key, System.getProperty(key));
    }
  }

  /**
   * Returns null instead of throwing when no bean has this name, so optional controllers can be
   * absent.
   */
  static Object getBeanIfAvailable(GenericXmlApplicationContext appCtx, String beanName) {
    return appCtx.containsBean(beanName) ? appCtx.getBean(beanName) : null;
  }

  private static boolean setExitOnlyIfRequested(VersionCheck versionCheck, String[] args) {
    // This is an exact, case-sensitive match, unlike isArgumentSet, which ignores case.
    if (versionCheck != null && Arrays.asList(args).contains(VERSION_CHECK_ONLY)) {
      LOGGER.info("Found {}, performing the check and exiting without processing...", VERSION_CHECK_ONLY);
      versionCheck.setExitAlwaysMode(true);
      return true;
    }
    return false;
  }

  /**
   * Re-direct to the ResourceCryptor when requested. Parameters which are to follow the "-cryptor" parameter
   * are expected to be parameters passed to the ResourceCryptor.
   *
   * @return null when the ResourceCryptor was not requested, 128 when it finished, 17 when the
   * certificate was rejected, or an AppExitCode value when an IO or technical error occurred.
   */
  private static Integer launchResourceCryptor(final String[] args) {
    if (Arrays.asList(args).contains(START_RESOURCE_CRYPTOR)) {
      LOGGER.info("Found {}, switching to ResourceCryptor...", START_RESOURCE_CRYPTOR);

      try {
        ResourceCryptor.main(selectNextTwo(args));
        return 128;
      } catch (CertificateException ce) {
        LOGGER.error("Exit 17 due to {}", ce.getMessage());
        return 17;
      } catch (IOException ioe) {
        LOGGER.error("IO error: {}", ioe.getMessage());
        return AppExitCode.EXIT_CODE_FILE_NOT_FOUND_ERR.value();
      } catch (RuntimeException | InterruptedException | InvocationTargetException rte) {
        LOGGER.error("Technical issue: {}", rte.getMessage());
        return AppExitCode.EXIT_CODE_INTERNAL_ERROR.value();
      }
    }
    // Cryptor not found or not used
    return null;
  }

  /**
   * Copies at most two arguments after the first "-cryptor"; {"-x", "-cryptor", "a", "b", "c"}
   * gives {"a", "b"}, and fewer follow if the list ends sooner.
   */
  private static String[] selectNextTwo(String[] args) {
    LinkedList<String> l = new LinkedList<>();
    boolean copy = false;
    for (String s : args) {
      if (copy) {
        l.add(s);
        if (l.size() == 2) {
          break;
        }
      }
      if (START_RESOURCE_CRYPTOR.equals(s)) {
        copy = true;
      }
    }
    return l.toArray(new String[] {});
  }

  /**
   * Replaces a runtime exception during Spring context initialization by a clearer one
   * when the user.properties file was not found; otherwise rethrows the original exception.
   *
   * @param userProperties File instance of the file expected
   * @param rte The exception to check in case the file does not exist
   */
  private static void throwRuntimeExceptionDuringSpringInit(File userProperties, RuntimeException rte) {
    // A missing user.properties is the likely cause, so the Spring error is replaced; otherwise it
    // is rethrown unchanged.
    if (userProperties != null && !userProperties.exists()) {
      LOGGER.warn("Hiding runtime exception in favour of user actionable probable cause: {}", rte.getMessage(), rte);
      throw new RuntimeException("Start up failed, user.properties not found '" + userProperties.getPath() + "'"); // NOSONAR
    }
    throw rte;
  }

  /**
   * Check if the tag can be found in any of the (String) arguments.
   *
   * @param args An array of arguments to be searched
   * @param tag A text to be found in one of the arguments
   * @return True if any of the arguments matches the text, ignoring case,
   * false when the input is empty or no argument found that matches the input.
   */
  private static boolean isArgumentSet(final String[] args, final String tag) {
    for (String string : args) {
      if (string.equalsIgnoreCase(tag)) {
        return true;
      }
    }
    return false;
  }

  private static boolean getAbortNonFatal(final String[] args) {
    return isArgumentSet(args, ABORT_NON_FATAL);
  }

  private static boolean getAbortSending(final String[] args) {
    return isArgumentSet(args, ABORT_SENDING);
  }

  private static String getAcceptOtisUpdate(final String[] args) {
    // find() allows a match anywhere in the argument; "-acceptOtisUpdate=1.2" yields "1.2". The
    // first matching argument wins.
    Pattern pattern = Pattern.compile(ACCEPT_OTIS_UPDATE + "=(.*)");
    for (String arg: args) {
      Matcher m = pattern.matcher(arg);
      if (m.find()) {
        return m.group(1);
      }
    }
    return null;
  }

  /**
   * Returns the first argument not starting with "-", so "-C" values and flags are skipped;
   * {"-abortSending", "data.csv"} gives "data.csv". Null when every argument is a flag.
   */
  private static String findFilePath(String[] args) {
    String filePath = null;
    boolean found = false;
    for (int i = 0; !found && i < args.length; i++) {
      if (!args[i].startsWith("-")) {
        found = true;
        filePath = args[i];
      }
    }

    return filePath;
  }

  private static File getUserPropertiesFile(File userPropsFile) {
    File userProperties = null;
    if (userPropsFile != null && userPropsFile.exists()) {
      LOGGER.info("Use external " + USER_PROPERTIES + " from: " + userPropsFile.getPath());
      // A directory means user.properties inside it; a file is used as given.
      if (userPropsFile.isDirectory()) {
    	  userProperties = new File(userPropsFile, USER_PROPERTIES);
      } else if (userPropsFile.isFile()) {
    	  userProperties = userPropsFile;
      }
    } else {
      String path = new PropertiesUtil().getAppDataDir();
      LOGGER.info("Use default " + USER_PROPERTIES + " from: " + path);
      userProperties = new File(path, USER_PROPERTIES);
    }

    // A missing file is only logged here; startup fails later, when Spring cannot load it.
    if (!userProperties.exists()) {
      LOGGER.error("User properties file " + userProperties.getAbsolutePath() + " does not exist.");
    }

    USER_PROPERTIES_LOCATION = userProperties.getPath();

    return userProperties;
  }

  private static File checkUserProps(String[] args, File appDir) {
    File userPropsFile = null;
    if (args.length > 0) {
      for (int i = 0; userPropsFile == null && i < args.length; i++) {
        // The first "-C" argument wins. A path starting with "\", "/" or a drive letter such as
        // "D:" is absolute; "-Cconf" resolves to appDir/conf.
        if (args[i].startsWith("-C")) {
          if (args[i].matches("^-C(\\\\|/|.:).*")) {
            userPropsFile = new File(args[i].substring(2));
          } else {
            userPropsFile = new File(appDir, args[i].substring(2));
        	}
        }
      }
    }
    return userPropsFile;
  }

  /**
   * Logs Java version and vendor information, OS type with version and architecture,
   * user name and locale, home directory, and puts the user name in the MDC.
   */
  public static void logJavaAndSystemDetails(Logger log) {
    // A null logger falls back to this class's logger.
    Logger logger = log == null ? LOGGER : log;
    logger.info(String.format("Java version: %s, vendor %s.",
        System.getProperty("java.version"), System.getProperty("java.vendor")));
    logger.debug("Java class path: " + System.getProperty("java.class.path"));
    logger.info(String.format("Operating system: %s/%s/%s (%s)", System.getProperty("os.name"), System.getProperty("os.arch"),
        System.getProperty("os.version"), System.getProperty("user.name")));
    logger.info(String.format("User locale: %s_%s", System.getProperty("user.language"), System.getProperty("user.country")));
    logger.info(String.format("User home directory: '%s'", System.getProperty("user.home", "[not available]")));
    MDC.put("userName", StringUtils.defaultIfBlank(System.getProperty("user.name"), "[unknown]"));
  }

  /**
   * To be able to inject FileSystemResource or Resource in other classes
   * @return spring fileresource
   */
  public FileSystemResource getUserProperties() {
	  // Reads the static location set by main, so it is only correct after getUserPropertiesFile
	  // has run.
	  return new FileSystemResource(USER_PROPERTIES_LOCATION);
  }
}

package nl.dorvolio.syrira.pvm.i18n;

/**
 * Utility class containing constants for translation keys.
 */
public class TranslationKeys {
  public static final String REPORT_FILE_PATH = "report.file.path";
  public static final String REPORT_HEADER_FILE_NAME = "report.header.file.name";
  public static final String REPORT_DATE_FORMAT = "report.date.format";

  public static final String GENERIC_ANCHOR = "wizard.screen1.genericAnchor";

  public static final String CERTIFICATE_EXPIRATION_LINK_URI = "certificate.expiration.link.uri";
  public static final String CERTIFICATE_NOT_CONFIGURED = "certificate.not.configured";
  public static final String PENDING_OTIS_CHANGES = "certificate.OTIS.pendingChanges";

  // My certificate
  public static final String KEY_TABTITLE_NEW_CERTIFICATE = "settingsdialog.tab.newcertificate";

  // Trusted certificates
  public static final String KEY_TABTITLE_TRUSTED_CERTIFICATES =
      "settingsdialog.tab.trustedCertificates";

  /**
   * Adds the GUI prefix, e.g. 3 gives "wizard.screen3.sending_result.fatalerrors".
   */
  public static String sendingResultToKeyForGUI(int entry) {
    return sendingResultToKey("wizard.screen3.sending_result.", entry);
  }

  /**
   * Report keys have no prefix, e.g. 6 gives "notsent.chosen".
   */
  public static String sendingResultToKeyForReport(int entry) {
    return sendingResultToKey("", entry);
  }

  /**
   * Codes 1 to 6 have their own key. Every other value, including 0 and negatives, maps to
   * "pending".
   */
  private static String sendingResultToKey(String prefix, int entry) {
    switch (entry) {
      case 1:
        return prefix + "noerrors";
      case 2:
        return prefix + "problemsending";
      case 3:
        return prefix + "fatalerrors";
      case 4:
        return prefix + "technicalproblem";
      case 5:
        return prefix + "notsent";
      case 6:
        return prefix + "notsent.chosen";
      default:
        return prefix + "pending";
    }
  }

  /**
   * Codes 4 and 5 share the technicalproblem key. Every other unlisted value maps to "pending".
   */
  public static String validationResultToKey(int entry) {
    switch (entry) {
      case 1:
        return "wizard.screen3.validation_result.noerrors";
      case 2:
        return "wizard.screen3.validation_result.nofatalerrors";
      case 3:
        return "wizard.screen3.validation_result.fatalerrors";
      case 4:
        return "wizard.screen3.validation_result.technicalproblem";
      case 5:
        return "wizard.screen3.validation_result.technicalproblem";
      case 6:
        return "wizard.screen3.validation_result.notprocessed";
      default:
        return "wizard.screen3.validation_result.pending";
    }
  }
}

/*
 * Holds translation key constants for reports, certificates and settings tab titles, and maps
 * numeric sending and validation result codes to translation keys. Sending results use one suffix
 * table, with a screen prefix for the GUI and no prefix for reports.
 */
package nl.dorvolio.syrira.pvm.i18n;

import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.ValidationResult;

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

  public static String sendingResultToKeyForGUI(int entry) {
    return sendingResultToKey("wizard.screen3.sending_result.", entry);
  }

  public static String sendingResultToKeyForReport(int entry) {
    return sendingResultToKey("", entry);
  }

  /**
   * Unknown codes fall through to "pending". For example ENTRY_NOERRORS gives
   * "wizard.screen3.sending_result.noerrors" for the GUI and "noerrors" for the report;
   * ENTRY_ABORTED maps to the not-sent suffix with ".chosen" added.
   */
  private static String sendingResultToKey(String prefix, int entry) {
    switch (entry) {
      case SendingResult.ENTRY_NOERRORS:
        return prefix + "noerrors";
      case SendingResult.ENTRY_PROBLEMSSENDING:
        return prefix + "problemsending";
      case SendingResult.ENTRY_FATALERRORS:
        return prefix + "fatalerrors";
      case SendingResult.ENTRY_TECHNICALPROBLEM:
        return prefix + "technicalproblem";
      case SendingResult.ENTRY_NOT_SENT:
        return prefix + "notsent";
      case SendingResult.ENTRY_ABORTED:
        return prefix + "notsent.chosen";
      default:
        return prefix + "pending";
    }
  }

  /**
   * Returns fixed full keys instead of prefix plus suffix; ENTRY_NOREPORT shares the technical
   * problem key, and any other code yields the pending key.
   */
  public static String validationResultToKey(int entry) {
    switch (entry) {
      case ValidationResult.ENTRY_NOERRORS:
        return "wizard.screen3.validation_result.noerrors";
      case ValidationResult.ENTRY_NONFATALERRORS:
        return "wizard.screen3.validation_result.nofatalerrors";
      case ValidationResult.ENTRY_FATALERRORS:
        return "wizard.screen3.validation_result.fatalerrors";
      case ValidationResult.ENTRY_TECHNICALPROBLEM:
        return "wizard.screen3.validation_result.technicalproblem";
      case ValidationResult.ENTRY_NOREPORT:
        return "wizard.screen3.validation_result.technicalproblem";
      case ValidationResult.ENTRY_NOT_PROCESSED:
        return "wizard.screen3.validation_result.notprocessed";
      default:
        return "wizard.screen3.validation_result.pending";
    }
  }
}

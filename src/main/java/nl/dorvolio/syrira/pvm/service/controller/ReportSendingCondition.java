package nl.dorvolio.syrira.pvm.service.controller;

import java.io.File;

import nl.dorvolio.syrira.pvm.gui.ValidationResult;

/**
 * Condition under which a report may be sent, depending on the validation result.
 */
public enum ReportSendingCondition {
    NEVER {
        @Override
        public File convertReportToNullIfSendingIsNotAllowed(File reportToSend, int validationResult) {
            return null;
        }
    }, ON_ERRORS_ONLY {
        @Override
        public File convertReportToNullIfSendingIsNotAllowed(File reportToSend,  int validationResult) {
            // Only 1 counts as "no errors". Every other value counts as errors and keeps the
            // report.
            return (validationResult != ValidationResult.ENTRY_NOERRORS ? reportToSend : null);
        }
    }, ON_NO_ERRORS_ONLY {
        @Override
        public File convertReportToNullIfSendingIsNotAllowed(File reportToSend,  int validationResult) {
            // The report is kept only for validationResult 1. Any other value returns null.
            return (validationResult == ValidationResult.ENTRY_NOERRORS ? reportToSend : null);
        }
    }, ALWAYS {
        @Override
        public File convertReportToNullIfSendingIsNotAllowed(File reportToSend,  int validationResult) {
            return reportToSend;
        }
    };

    /**
     * Decide on the basis of the validation result whether it's allowed to send the report
     * @param reportToSend the report that might be sent. The purpose of this method is to decide whether the report should be converted to null
     * @param validationResult the result of determining  whether the input was valid or not
     * @return the mutated report (that is, it could now be null instead of a File)
     */
    public File convertReportToNullIfSendingIsNotAllowed(File reportToSend, int validationResult) {
        // Every constant overrides this method, so this body runs only if a new constant lacks an
        // override.
        throw new UnsupportedOperationException("This method should not have been called directly, only override implementations must be called.");
    }
}

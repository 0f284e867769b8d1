package nl.dorvolio.syrira.pvm.service.summary;

import nl.dorvolio.syrira.pvm.gui.WizardState;

/**
 * Translated one-line summaries of a run's validation and sending results.
 */
public interface SummaryService {

	String getValidationResultLine(WizardState wizardState);

	String getSendingResultLine(WizardState wizardState);
}

package nl.dorvolio.syrira.pvm.service.summary.impl;

import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.TranslationKeys;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;

/**
 * Summary lines from the result codes in the wizard state, through the translator.
 */
public class SummaryServiceImpl implements SummaryService {

	/** Placeholder that texts use for the report of the run. */
	public static final String REPORT_PATH = "report.path";

	private ITranslator translator;

	/**
	 * Makes the report path available as the placeholder {report.path}; null leaves it empty.
	 */
	public static void providePlaceholderValues(ITranslator translator, String reportPath) {
		translator.setPlaceholderValue(REPORT_PATH, reportPath == null ? "" : reportPath);
	}

	@Override
	public String getValidationResultLine(WizardState wizardState) {
		return translator.getText(TranslationKeys.validationResultToKey(wizardState.getValidationResult()));
	}

	@Override
	public String getSendingResultLine(WizardState wizardState) {
		return translator.getText(TranslationKeys.sendingResultToKeyForGUI(wizardState.getSendingResult()));
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
}

package nl.dorvolio.syrira.pvm.gui.swing.screen3;

import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import java.beans.PropertyChangeEvent;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.screen2.Screen2FileProcessingDescriptor;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descriptor for the third step of the wizard
 * This step shows results from the processing that happened in
 * step 2.
 *
 */
public class Screen3SummaryDescriptor extends WizardPanelDescriptor {

	/** 
	 * Logging support
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Screen3SummaryDescriptor.class);

	/**
	 * Identifier of this descriptor.
	 */
	public static final String IDENTIFIER = "SCREEN3_SUMMARY";

	/**
	 * Panel associated with this descriptor
	 */
	private Screen3SummaryPanel screen3Panel;

	/**
	 * Translator for the wizard
	 */
	private ITranslator translator;

	/**
	 * Working directory service
	 */
	private WorkingDirService workingDirService;

	/**
	 * Constructor
	 * @param translator
	 * @param wizardState
	 * @param summaryService
	 * @param showShowReportButton
	 * @param workingDirService
	 */
	public Screen3SummaryDescriptor(ITranslator translator,
			WizardState wizardState,
			SummaryService summaryService,
			boolean showShowReportButton,
			WorkingDirService workingDirService) {
		// Uses the default logo from the classpath.
		this(translator, wizardState, summaryService, showShowReportButton, workingDirService, "classpath:nl/syrira/gui/swing/images/SyriRa.jpg");
	}


	/**
	 * Constructor
	 * @param translator
	 * @param wizardState
	 * @param summaryService
	 * @param showShowReportButton
	 * @param workingDirService
	 * @param logoLocation location of the logo image
	 */
	public Screen3SummaryDescriptor(ITranslator translator,
			WizardState wizardState,
			SummaryService summaryService,
			boolean showShowReportButton,
			WorkingDirService workingDirService,
			String logoLocation) {
		super();
		this.translator = translator;
		this.screen3Panel = new Screen3SummaryPanel(translator, wizardState, summaryService, showShowReportButton, logoLocation);
		setPanelDescriptorIdentifier(Screen3SummaryDescriptor.IDENTIFIER);
		setPanelComponent(screen3Panel);

		this.workingDirService = workingDirService;
	}

	/**
	 * Method that is called before showing this component.
	 */
	@Override
	public void aboutToDisplayPanel() {

		// The messages must be updated first, because the update sets the flag that
		// isFinishNormally reads below.
		screen3Panel.updateMessages();
		Wizard wizard = getWizard();
		// Only finishing is possible from here
		wizard.setBackButtonEnabled(false);
		wizard.setCancelButtonEnabled(false);

		String abortText = translator.getText("wizard.abort_text");
		// "[wizard.abort_text]" is taken as the untranslated result. In that case, or when
		// processing finished normally, the next button keeps its usual text.
		if (!"[wizard.abort_text]".equals(abortText) && !screen3Panel.isFinishNormally()) {
			// Processing did not finish normally: show the abort text on the next button
			PropertyChangeEvent evt = new PropertyChangeEvent(this, "nextButtonTextProperty", null, abortText);
			// The wizard handles this as a change of the next button's text.
			wizard.propertyChange(evt);
		}
	}

	/**
	 * Method that is called before hiding this Panel. Cleans up the working directory.
	 */
	@Override
	public void aboutToHidePanel() {
		try {
			// Runs every time this panel is hidden. A failure is only logged, so it never keeps
			// the wizard from finishing.
			workingDirService.clean();
		} catch (TechErrorException exception) {
			// The message is logged at warn level; the full stack trace only at debug level.
			LOGGER.warn("Problem cleaning working directory, see debug logging for details. Exception: {}", exception.getMessage());
			LOGGER.debug(String.valueOf(exception), exception);
		}
	}

	/**
	 * Returns the back-panel for this panel.
	 * @return id of previous panel
	 */
	@Override
	public Object getBackPanelDescriptor() {
		// Second screen after pressing back
		return Screen2FileProcessingDescriptor.IDENTIFIER;
	}

	/**
	 * Returns descriptor for wizard-finish
	 * @return "Finished"
	 */
	@Override
	public Object getNextPanelDescriptor() {
		// FINISH marks this as the last panel of the wizard.
		return FINISH;
	}


	/**
	 * Mutator of Translator
	 * @param translator
	 */
	public void setTranslator(ITranslator translator) {
		// Only the descriptor's translator is replaced. The panel keeps the translator it was
		// given at construction.
		this.translator = translator;
	}

}

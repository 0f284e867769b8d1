package nl.dorvolio.syrira.pvm.gui.swing.screen2;

import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import nl.dorvolio.syrira.pvm.AppExit;
import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.swing.screen1.Screen1ChooseFileDescriptor;
import nl.dorvolio.syrira.pvm.gui.swing.screen3.Screen3SummaryDescriptor;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class handles processing for the second panel of the processing wizard.
 *
 */
public class Screen2FileProcessingDescriptor extends WizardPanelDescriptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(Screen2FileProcessingDescriptor.class);

	/**
	 * Constructor
	 * @param progressTracker
	 * @param pvmFileProcessor
	 * @param translator
	 * @param displayController
	 */
	public Screen2FileProcessingDescriptor(ProgressTracker progressTracker,
			PvmFileProcessor pvmFileProcessor,
			ITranslator translator,
			DisplayController displayController) {

		// Uses the default logo from the classpath.
		this(progressTracker, pvmFileProcessor, translator, displayController,
				"classpath:nl/syrira/gui/swing/images/SyriRa.jpg");
	}

	/**
	 * Constructor
	 * @param progressTracker
	 * @param pvmFileProcessor
	 * @param translator
	 * @param displayController
	 * @param logoLocation location of the logo image
	 */
	public Screen2FileProcessingDescriptor(ProgressTracker progressTracker,
			PvmFileProcessor pvmFileProcessor,
			ITranslator translator,
			DisplayController displayController,
			String logoLocation) {
		super();
		this.pvmFileProcessor = pvmFileProcessor;
		this.displayController = displayController;
		this.progressTracker = progressTracker;
		this.screen2Panel = new Screen2FileProcessingPanel(translator, logoLocation);
		setPanelDescriptorIdentifier(Screen2FileProcessingDescriptor.IDENTIFIER);
		setPanelComponent(screen2Panel);
	}

	/**
	 * Identifier for this view
	 */
	public static final String IDENTIFIER = "SCREEN2_FILE_PROCESSING";

	/**
	 * Service that processes the PVM file
	 */
	private PvmFileProcessor pvmFileProcessor;

	/**
	 * Display controller handed to the file processor
	 */
	private DisplayController displayController;

	/**
	 * Panel for this view
	 */
	private Screen2FileProcessingPanel screen2Panel;

	/**
	 * Tracks the progress of the processing, shown on the panel.
	 */
	private ProgressTracker progressTracker;


	/**
	 *  Hook for the Wizard, disables the back and cancel buttons.
	 */
	@Override
	public void aboutToDisplayPanel() {
		Wizard wizard = getWizard();

		// Disable buttons on this step
		wizard.setBackButtonEnabled(false);
		wizard.setCancelButtonEnabled(false);
	}

	/**
	 *  Hook for the Wizard, everything is done thru other hooks
	 */
	@Override
	public void aboutToHidePanel() {
		// proceed normally
	}

	/**
	 * Hook that is used for processing the file after showing the second
	 * screen. This gives things like progress bars a chance to update before
	 * processing starts.
	 */
	@Override
	public void displayingPanel() {
		// The timer switches to the summary screen itself when the tracker reports finished, so
		// the user has no way to move on before that.
		getWizard().setNextFinishButtonEnabled(false);
		processFile();
	}


	/**
	 * Return Back Panel Descriptor
	 * @return the identifier for the previous panel according to the Wizard
	 */
	@Override
	public Object getBackPanelDescriptor() {
		return Screen1ChooseFileDescriptor.IDENTIFIER;
	}

	/**
	 * Return Next Panel Descriptor
	 * @return the identifier of the Panel after this panel.
	 */
	@Override
	public Object getNextPanelDescriptor() {
		return Screen3SummaryDescriptor.IDENTIFIER;
	}


	/**
	 * Process the PVM-file found on the file system
	 */
	private void processFile() {
		// The timer is started before the worker thread. It polls the tracker on the event
		// dispatch thread while the worker updates it, so progress is visible from the start.
		ProcessingFileTask fileTask = new ProcessingFileTask(progressTracker, screen2Panel, getWizard());
		fileTask.start();


		// Make sure the GUI stays responsive during processing
		Thread processingThread = new Thread(() -> {
			try {
				// The result is only stored in AppExit here. Any exception from processing is
				// stored as EXIT_CODE_TECH_ERR instead, shown as a technical error, and the
				// tracker is finished so that the timer still moves on to the summary.
				AppExitCode code = pvmFileProcessor.runProcessing(displayController);
				AppExit.instance().setExitCode(code);
			} catch (Exception e) {
				AppExit.instance().setExitCode(AppExitCode.EXIT_CODE_TECH_ERR);
				// The failure is logged at info level, with its stack trace.
				LOGGER.info(String.valueOf(e), e);
				displayController.showTechError(e.getMessage(), String.valueOf(e.getCause()));
				progressTracker.setFinished(true);
			}
		});
		// As a daemon, this thread does not keep the JVM alive if the application exits while
		// processing is still running.
		processingThread.setDaemon(true);
		processingThread.start();
	}
}

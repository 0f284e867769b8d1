/*
 * Runs two file processors one after the other and reports only the first one's outcome. The
 * primary runs with the configured PVG properties suppressed and with a progress tracker that
 * cannot be marked finished. If the primary returns success or an uploading error, the working
 * directory is cleaned and the PVG properties file is written back. The secondary then runs with
 * its own suppressed properties, a display controller that shows nothing, and a new wizard state.
 * Failures in the secondary are only logged. After Spring wiring, afterPropertiesSet requires six
 * collaborators, and the setters for the other collaborators reject calls unless
 * throwOnUnsupportedSetters is turned off.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Take a primary PvmFileProcessor and ensure that a secondary PvmFileProcessor
 * is run after it. Looses exit code from secondary.
 * One responsibility is to undo side-effects from the primary processor and it
 * is to know if the primary processing ended successfully so we can start the
 * secondary processing.
 */
public class PvmFileProcessorWithSecondaryProcessor implements PvmFileProcessor, InitializingBean {
	/**
	 * Shared by afterPropertiesSet and by every rejected setter, so both point the configurer to
	 * the same wiring rule.
	 */
	protected static final String INIT_FAILURE_MESSAGE = "Please initialize the primary and secondary processors as normal. Set only the \"primary\", \"secondary\", \"progressTracker\", \"workingDirService\", \"propertiesUtil\" and \"wizardState\" properties on the PvmFileProcessorWithSecondaryProcessor.";
	private static final Logger LOGGER = LoggerFactory.getLogger(PvmFileProcessorWithSecondaryProcessor.class);
	protected PvmFileProcessor primary;
	protected PvmFileProcessor secondary;
	protected WizardState wizardState;
	protected ProgressTracker progressTracker;
	protected WorkingDirService workingDirService;
	protected PropertiesUtil propertiesUtil;

	/**
	 * Names handed to propertiesUtil.suppressPvgProperties before the secondary run; the default
	 * empty list means nothing is suppressed unless configured.
	 */
	protected List<String> suppressForSecondary = new LinkedList<String>();
	protected List<String> suppressForFirst = new LinkedList<String>();
	/**
	 * When false, the rejected setters silently ignore their argument, so a shared bean definition
	 * that also sets them does not fail.
	 */
	protected boolean throwOnUnsupportedSetters = true;

	@Override
	public void validateConfig() throws ConfigValidationException {
		// Primary is validated first; if it throws, the secondary is not validated at all.
		this.primary.validateConfig();
		this.secondary.validateConfig();
	}

	@Override
	public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
		// The decorator swallows setFinished, so the primary cannot end the shared progress while
		// the secondary still has to run; progress values and messages still reach the real
		// tracker.
		NeverEndingProgressTracker trackerForPrimary = new NeverEndingProgressTracker(progressTracker);
		this.primary.setProgressTracker(trackerForPrimary);
		// Suppression is undone in the finally block even when the primary throws; in that case
		// the exception propagates and the tracker is not marked finished.
		this.propertiesUtil.suppressPvgProperties(this.suppressForFirst);
		AppExitCode result;
		try {
			result = this.primary.runProcessing(controller);
		} finally {
			this.propertiesUtil.restoreSuppressedPvgProperties();
		}
		
		// Only these two exit codes start the secondary; any other code from the primary skips it.
		if (AppExitCode.EXIT_CODE_SUCCESS == result || AppExitCode.EXIT_CODE_UPLOADING_ERR == result) {
			runSecondaryProcessing();
		}
		// Reached whether or not the secondary ran, because runSecondaryProcessing catches all its
		// exceptions.
		progressTracker.setFinished(true);
		// Always the primary's code; the secondary's result is dropped.
		return result;
	}

	/**
	 * Start secondary processing after cleaning the temporary working directory.
	 * Any failure is only logged.
	 */
	protected void runSecondaryProcessing() {
		try {
			// If the working directory is gone after cleaning, the IOException lands in the catch
			// below and the secondary does not run.
			cleanAndReadyWorkingDirectory();
			this.propertiesUtil.suppressPvgProperties(this.suppressForSecondary);
			// Errors are not shown, every send is confirmed and an abort counts as success, so the
			// secondary runs without user interaction.
			DisplayController ignoreDisplayController = new IgnoreDisplayController();
			// The wizard state can be changed to completed by other PvmFileProcessor
			WizardState dummyWizardState = new WizardState(wizardState);
			secondary.setWizardState(dummyWizardState);
			try {
				// The returned exit code is discarded.
				secondary.runProcessing(ignoreDisplayController);
			} finally {
				this.propertiesUtil.restoreSuppressedPvgProperties();
			}
		} catch (Exception exception) {
			// Catches every Exception, including TechErrorException, so a secondary failure never
			// changes the primary's result.
			LOGGER.warn(
					"A problem occurred during the secondary processing, see debug logging for details.[{}]: {}",
					exception.getClass().getSimpleName(), exception);
			LOGGER.debug(exception + "", exception);
		}
	}

	protected void cleanAndReadyWorkingDirectory() throws TechErrorException, IOException {
		// The properties and their file are read before cleaning so the same values can be saved
		// back to the same path afterwards.
		Properties properties = propertiesUtil.getPvgProperties();
		File pvgPropertiesFile = propertiesUtil.getPvgPropertiesFile();
		workingDirService.clean();
		// Saving needs the working directory to exist after clean; otherwise the method fails with
		// the file path in the message.
		if (workingDirService.getWorkingDir().exists()) {
			propertiesUtil.saveProperties(properties, pvgPropertiesFile, "Ready for secondary processor after clean up");
		} else {
			throw new IOException("No working directory available, could not write " + pvgPropertiesFile.getPath());
		}
	}

	public void setPrimary(PvmFileProcessor primary) {
		this.primary = primary;
	}

	public void setSecondary(PvmFileProcessor secondary) {
		this.secondary = secondary;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// All six are required; primary and secondary come from setPrimary and setSecondary, the
		// rest from their own setters.
		if (primary == null || secondary == null || wizardState == null || progressTracker == null
				|| workingDirService == null || propertiesUtil == null) {
			throw new RuntimeException(INIT_FAILURE_MESSAGE);
		}
	}

	private void throwUnsupportedOperation() {
		if (throwOnUnsupportedSetters) {
			throw new UnsupportedOperationException(INIT_FAILURE_MESSAGE);
		}
	}

	@Override
	public void setTranslator(ITranslator translator) {
		throwUnsupportedOperation();
	}

	@Override
	public void setConfigValidator(ConfigFileValidator configValidator) {
		throwUnsupportedOperation();
	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		throwUnsupportedOperation();
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig) {
		throwUnsupportedOperation();
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		// Accepted, unlike most other setters, because the secondary's wizard state is built from
		// this one.
		this.wizardState = wizardState;
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		// Kept here as the real tracker; the primary only ever gets the decorator wrapped around
		// it.
		this.progressTracker = progressTracker;
	}

	@Override
	public void setSummaryService(SummaryService summaryService) {
		throwUnsupportedOperation();
	}

	@Override
	public void setPvgService(PVGService pvgService) {
		throwUnsupportedOperation();
	}

	public void setThrowOnUnsupportedSetters(boolean throwOnUnsupportedSetters) {
		this.throwOnUnsupportedSetters = throwOnUnsupportedSetters;
	}
	
	/**
	 * Replaces the default list; the list is passed to suppressPvgProperties before the primary
	 * runs.
	 */
	public void setSuppressForFirst(List<String> suppressForFirst) {
		this.suppressForFirst = suppressForFirst;
	}
	
	public void setSuppressForSecondary(List<String> suppressForSecondary) {
		this.suppressForSecondary = suppressForSecondary;
	}

	/**
	 * Create a combined list of all destinations for both primary and secondary
	 * delegates, but avoid duplicates.
	 */
	@Override
	public RouteCertificates listDestinations() {
		// Duplicates are removed through the HashSet, so Destination's equals and hashCode decide
		// what counts as the same destination. The order of the returned list is not the
		// delegates' order.
		HashSet<Destination> destinationSet = new HashSet<Destination>(primary.listDestinations().getDestinations());
		destinationSet.addAll(secondary.listDestinations().getDestinations());
		ArrayList<Destination> destinations = new ArrayList<Destination>();
		destinations.addAll(destinationSet);
		return new RouteCertificates(destinations);
	}
	
	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}
	
	public static class IgnoreDisplayController implements DisplayController {
		@Override
		public void showTechError(String msg, String cause) {
		}

		@Override
		public void showGenericError(String msg, String cause) {
		}

		@Override
		public void showError(String errorMsg) {
		}

		@Override
		public boolean confirmSend(ProcessingResult processingResult) {
			// Always confirms, so the secondary sends without asking.
			return true;
		}

		@Override
		public AppExitCode getExitCodeOnAbort() {
			// An abort in the secondary reports success.
			return AppExitCode.EXIT_CODE_SUCCESS;
		}

		@Override
		public AppExitCode launch(String filePath, boolean restart) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setFilePreProcessor(FileSelectionPreProcessor fileSelectionValidator) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void startProcessing(File file) {
		}
	}

	/**
	 * A progress tracker decorator that never reports itself as finished, so the
	 * primary processing can't end the overall progress.
	 */
	public static class NeverEndingProgressTracker extends ProgressTracker {
		/**
		 * Receives every call except the finished flag.
		 */
		private final ProgressTracker decoratedTracker;
		
		public NeverEndingProgressTracker(ProgressTracker trackerToDecorate) {
			super();
			this.decoratedTracker = trackerToDecorate;
		}
		@Override
		public boolean isFinished() {
			// Always false, so code that checks whether the primary's tracker is finished sees it
			// as still running.
			return false;
		}
		@Override
		public void setFinished(boolean finished) {
			/** Do nothing **/
		}
		@Override
		public int getMaxProgress() {
			return decoratedTracker.getMaxProgress();
		}
		@Override
		public void setMaxProgress(int maxProgress) {
			decoratedTracker.setMaxProgress(maxProgress);
		}
		@Override
		public String getMessage() {
			return decoratedTracker.getMessage();
		}
		@Override
		public void setMessage(String msg) {
			decoratedTracker.setMessage(msg);
		}
		@Override
		public int getProgress() {
			return decoratedTracker.getProgress();
		}
		@Override
		public void setProgress(int currentProgress) {
			decoratedTracker.setProgress(currentProgress);
		}
		@Override
		public void increaseProgress(int amount) {
			decoratedTracker.increaseProgress(amount);
		}
		@Override
		public boolean isDeterministic() {
			return decoratedTracker.isDeterministic();
		}
		@Override
		public void setDeterministic(boolean deterministic) {
			decoratedTracker.setDeterministic(deterministic);
		}
	}
}

/*
 * Chooses the PvmFileProcessor that handles the file selected in the shared WizardState and hands
 * the run to it. runProcessing takes the file name and looks for a processor in a list of
 * pattern/processor holders: it compares the name's extension exactly, or, with filterByExtension
 * off, matches the whole name against each pattern as a regex. If no holder matches, it shows an
 * error message, marks both wizard results as fatal and finishes the progress tracker. The holder
 * list can be set only once, through either setter. After afterPropertiesSet, a new wizard state
 * or progress tracker is also passed on to every configured processor.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.ValidationResult;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.config.DataDeliveryProcessingConfigurationHolder;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Delegate processing of the file to an specific implementation that can handle it. It selects
 * the appropriate processor based on the file extension or a filename pattern
 *
 */
public class PvmFileProcessorDelegator implements PvmFileProcessor, InitializingBean
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PvmFileProcessorDelegator.class);

	/**
	 * When true, the holder pattern is compared for equality with the extension only. When false,
	 * the pattern is used as a regex that must match the full file name.
	 */
	private boolean filterByExtension = true;

	/**
	 * Set by afterPropertiesSet. Before that, setWizardState and setProgressTracker only store
	 * their argument and do not forward it to the processors.
	 */
	private boolean initialized = false;

	protected ITranslator translator;

	protected RequiredTranslatorKeys requiredTranslatorKeys;

	protected ConfigFileValidator configValidator;

	protected PvmConfig pvmConfig;

	protected WizardState wizardState;

	protected ProgressTracker progressTracker;

	protected SummaryService summaryService;

	protected PVGService pvgService;

	/**
	 * Searched in list order, so the first matching holder wins when several patterns fit the same
	 * file.
	 */
	protected List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders;

	private static final String DEFAULT_MESSAGE_UNKNOWN_FILENAME_MESSAGE = "Bestand kan niet worden verwerkt.";

	/**
	 * runProcessing formats both texts with three arguments: file name, app name and app version.
	 * This cause uses all three, while the default message has no placeholders and String.format
	 * ignores the extra arguments.
	 */
	private static final String DEFAULT_MESSAGE_UNKNOWN_FILENAME_CAUSE = "Bestandsnaam %s wordt niet herkend. (%s %s)";

	/**
	 * When set, this is a translator key and the looked-up text replaces the default. It is
	 * formatted with the same three arguments, so it may use up to three %s placeholders.
	 */
	public String errorKeyUnknownFileNameMessage = null;

	public String errorKeyUnknownFileNameCause = null;

	@Override
	public AppExitCode runProcessing(DisplayController controller) throws TechErrorException
	{
		LOGGER.info("Run file processing by delegation...");

		// The texts are built on every call, so the translator is consulted at run time rather
		// than at configuration time.
		ErrorMessageAndCause messageAndCause = initializeMessageAndCause();
		PvmFileProcessor fileProcessor = getPvmFileProcessor();

		if (fileProcessor != null)
		{
			LOGGER.info("File processor found: {}. Running file processor", fileProcessor.getClass());
			AppExitCode exitCode = fileProcessor.runProcessing(controller);
			LOGGER.info("File processor finished. Return code was {}", exitCode);
			return exitCode;
		}
		else
		{
			LOGGER.error("File processor not found for {}", wizardState.getSelectedFile().getName());
			LOGGER.error("Unable to process file.");
			controller.showTechError(
				String.format(messageAndCause.getErrorMessage(), wizardState.getSelectedFile().getName(),
					wizardState.getAppInfo().getAppName(), wizardState.getAppInfo().getAppVersion()),
				String.format(messageAndCause.getErrorCause(), wizardState.getSelectedFile().getName(),
					wizardState.getAppInfo().getAppName(), wizardState.getAppInfo().getAppVersion()));
			// No processor ran, so the delegator itself must record the fatal outcome and end the
			// progress display before returning the fatal validation code.
			wizardState.setValidationResult(ValidationResult.ENTRY_FATALERRORS);
			wizardState.setSendingResult(SendingResult.ENTRY_FATALERRORS);
			progressTracker.setFinished(true);
			return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
		}

	}

	private ErrorMessageAndCause initializeMessageAndCause()
	{
		return new ErrorMessageAndCause(
			errorKeyUnknownFileNameMessage != null ? translator.getText(errorKeyUnknownFileNameMessage) : DEFAULT_MESSAGE_UNKNOWN_FILENAME_MESSAGE,
			errorKeyUnknownFileNameCause != null ? translator.getText(errorKeyUnknownFileNameCause) : DEFAULT_MESSAGE_UNKNOWN_FILENAME_CAUSE);
	}

	/**
	 * Returns null when no holder matches; runProcessing treats null as an unknown file.
	 */
	private PvmFileProcessor getPvmFileProcessor()
	{
		String name = wizardState.getSelectedFile().getName();
		PvmFileProcessor fileProcessor;
		if (filterByExtension)
		{
			String extension = getFileExtension(name);
			LOGGER.info("Find file processor by extension: {}", extension);
			fileProcessor = findByExtension(extension);
		}
		else
		{
			LOGGER.info("Find file processor by pattern: {}", name);
			fileProcessor = findByPattern(name);
		}
		return fileProcessor;
	}

	@Override
	public void validateConfig() throws ConfigValidationException
	{
		configValidator.validate(translator, requiredTranslatorKeys);
		configValidator.validatePvmConfig(pvmConfig);
	}

	protected PvmFileProcessor findByExtension(String extension)
	{
		for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders)
		{
			// String.equals is case-sensitive: "DATA.CSV" yields extension "CSV", which does not
			// match a holder pattern "csv".
			if (extension.equals(holder.getFilePattern()))
			{
				return holder.getFileProcessor();
			}
		}
		return null;
	}

	protected PvmFileProcessor findByPattern(String filename)
	{
		for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders)
		{
			// Pattern.matches needs the whole name to match. For example, "[a-z]+\\.xml" matches
			// "report.xml" but not "my-report.xml.bak". An invalid pattern throws
			// PatternSyntaxException.
			if (Pattern.matches(holder.getFilePattern(), filename))
			{
				return holder.getFileProcessor();
			}
		}
		return null;
	}

	/**
	 * Returns the text after the last dot, or "" when there is none. "a.tar.gz" gives "gz";
	 * "file." and "README" both give "". An empty extension matches only a holder whose pattern is
	 * "".
	 */
	private String getFileExtension(String filename)
	{
		int index = filename.lastIndexOf(".");
		if (index != -1 && (index + 1) < filename.length())
		{
			return filename.substring(index + 1);
		}
		return "";
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		this.initialized = true;
	}

	public void setDataDeliveryProcessingConfiguration(List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders)
	{
		// The check runs before the assignment, so a second configuration call throws and leaves
		// the first list in place.
		checkFileProcessors();
		this.dataDeliveryProcessingConfigurationHolders = dataDeliveryProcessingConfigurationHolders;
	}

	public void setFileProcessorMap(Map<String, PvmFileProcessor> fileProcessorMap)
	{
		// A null map is ignored and does not count as configured, so a later call to either setter
		// is still accepted.
		if (fileProcessorMap == null)
		{
			return;
		}
		checkFileProcessors();
		// Holders are added in the map's iteration order, which decides which processor wins when
		// several patterns match.
		this.dataDeliveryProcessingConfigurationHolders = new ArrayList<DataDeliveryProcessingConfigurationHolder>();
		for (Map.Entry<String, PvmFileProcessor> entry : fileProcessorMap.entrySet())
		{
			DataDeliveryProcessingConfigurationHolder dataDeliveryProcessingConfigurationHolder = new DataDeliveryProcessingConfigurationHolder();
			dataDeliveryProcessingConfigurationHolder.setFilePattern(entry.getKey());
			dataDeliveryProcessingConfigurationHolder.setFileProcessor(entry.getValue());
			dataDeliveryProcessingConfigurationHolders.add(dataDeliveryProcessingConfigurationHolder);
		}
	}

	/**
	 * Guards the once-only rule shared by both configuration setters.
	 */
	private void checkFileProcessors()
	{
		if (dataDeliveryProcessingConfigurationHolders != null)
		{
			throw new IllegalArgumentException("fileProcessors already configured");
		}
	}

	@Override
	public void setTranslator(ITranslator translator)
	{
		this.translator = translator;
	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys)
	{
		this.requiredTranslatorKeys = requiredTranslatorKeys;
	}

	@Override
	public void setConfigValidator(ConfigFileValidator configValidator)
	{
		this.configValidator = configValidator;
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig)
	{
		this.pvmConfig = pvmConfig;
	}

	@Override
	public void setWizardState(WizardState wizardState)
	{
		this.wizardState = wizardState;
		// Forwarding keeps every delegate's view of the wizard state the same as the delegator's
		// own.
		if (initialized)
		{
			for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders)
			{
				holder.getFileProcessor().setWizardState(wizardState);
			}
		}

	}

	public void setFilterByExtension(boolean filterByExtension)
	{
		this.filterByExtension = filterByExtension;
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker)
	{
		this.progressTracker = progressTracker;
		// Like setWizardState, this passes the tracker on so delegates report progress to the same
		// tracker.
		if (initialized)
		{
			for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders)
			{
				holder.getFileProcessor().setProgressTracker(progressTracker);
			}
		}
	}

	@Override
	public void setSummaryService(SummaryService summaryService)
	{
		this.summaryService = summaryService;
	}

	@Override
	public void setPvgService(PVGService pvgService)
	{
		this.pvgService = pvgService;
	}

	@Override
	public RouteCertificates listDestinations()
	{
		// Uses the processor chosen for the currently selected file, so the wizard state must
		// already hold a file that some holder matches.
		return getPvmFileProcessor().listDestinations();
	}

	public void setErrorKeyUnknownFileNameMessage(String errorKeyUnknownFileNameMessage)
	{
		this.errorKeyUnknownFileNameMessage = errorKeyUnknownFileNameMessage;
	}

	public void setErrorKeyUnknownFileNameCause(String errorKeyUnknownFileNameCause)
	{
		this.errorKeyUnknownFileNameCause = errorKeyUnknownFileNameCause;
	}

	/**
	 * Pairs the resolved message and cause format strings for one runProcessing call.
	 */
	private static class ErrorMessageAndCause
	{
		private final String errorMessage;

		private final String errorCause;

		public ErrorMessageAndCause(String errorMessage, String errorCause)
		{
			super();
			this.errorMessage = errorMessage;
			this.errorCause = errorCause;
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public String getErrorCause()
		{
			return errorCause;
		}
	}
}

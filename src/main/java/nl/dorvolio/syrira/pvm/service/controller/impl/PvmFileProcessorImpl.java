/*
 * Runs one input file through the whole pipeline. runProcessing reads the file in chunks from
 * StreamIteratorService and parses each chunk into one shared ParserResult. While that result has
 * no fatal error, each chunk's client records are shuffled, pseudonymized and written as medical
 * data. After the last chunk, the result is validated, the pseudomizer and the medical-data
 * service are finished and closed, and a report is generated. If the controller confirms, the
 * report output is zipped and sent through PVGService. The shared WizardState collects the
 * validation and sending results, and the ProgressTracker gets a translated message at each step.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.core.ReportHeader;
import nl.dorvolio.syrira.pvm.core.ValidationFatalErrorException;
import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.ValidationResult;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.medicaldata.MedicalDataService;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;
import nl.dorvolio.syrira.pvm.service.parser.Parser;
import nl.dorvolio.syrira.pvm.service.pseudomizer.Pseudomizer;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.reportgen.ReportGenerator;
import nl.dorvolio.syrira.pvm.service.reportgen.ResultingReport;
import nl.dorvolio.syrira.pvm.service.shuffling.ShufflingService;
import nl.dorvolio.syrira.pvm.service.streamiterator.StreamIteratorService;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.validator.FileNameValidator;
import nl.dorvolio.syrira.pvm.service.validator.ParseResultValidator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PvmFileProcessorImpl implements PvmFileProcessor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PvmFileProcessorImpl.class);

	private ITranslator translator;

	private RequiredTranslatorKeys requiredTranslatorKeys;

	private PvmConfig pvmConfig;

	private ReportGenerator reportGenerator;

	private WizardState wizardState;

	private MedicalDataService medicalDataService;

	private ConfigFileValidator configValidator;

	private PVGService pvgService;

	private OutgoingFilePacker outgoingFilePacker;

	private Pseudomizer pseudomizer;

	private Parser parser;

	private ShufflingService shufflingService;

	private ProgressTracker progressTracker;

	/**
	 * Set by runProcessing when the run starts; setStartTime is overwritten on each run. Both
	 * times are copied into the report header.
	 */
	private LocalDateTime startTime;

	private LocalDateTime finishTime;

	private SummaryService summaryService;

	private StreamIteratorService streamIterator;

	private FileNameValidator fileNameValidator;

	/**
	 * Optional; when null, the whole-result validation after the last chunk is skipped.
	 */
	private ParseResultValidator parseResultValidator = null;

	/**
	 * On a normal run this is called after finishProcessing and again in runProcessing's finally
	 * block, so both services' close runs more than once.
	 */
	private void closeProcessing()
	{
		pseudomizer.close();
		medicalDataService.close();
	}

	/**
	 * Called once, after all chunks are parsed and before closing, with the accumulated result.
	 */
	private void finishProcessing(ParserResult result)
	{
		pseudomizer.finish(result);
		medicalDataService.finish(result);
	}

	private void generateMedicalData(final ParserResult parsingResult, final ProgressTracker progressTracker)
			throws TechErrorException
	{
		LOGGER.info("Generating medical data ...");

		progressTracker.setMessage(translator.getText("wizard.screen2.generating-medical"));

		// When medical data generation fails, both results are set to technical problem before the
		// rethrow. runProcessing's catch then keeps that validation result, because it overwrites
		// only ENTRY_UNDEFINED.
		if (medicalDataService == null)
		{
			throw new TechErrorException("Medical data service can not be found!");
		} else
		{
			try
			{
				medicalDataService.generateMedicalDataFile(parsingResult, progressTracker);
			} catch (TechErrorException e)
			{
				getWizardState().setValidationResult(ValidationResult.ENTRY_TECHNICALPROBLEM);
				getWizardState().setSendingResult(SendingResult.ENTRY_TECHNICALPROBLEM);
				throw e;
			}
		}
	}

	private File generateReport(ProgressTracker progressTracker, ParserResult parsingResult)
			throws TechErrorException
	{
		LOGGER.info("Generating report ...");

		progressTracker.setMessage(translator.getText("wizard.screen2.generating-report"));
		// Report generation reports no measurable progress, so the tracker is switched to
		// indeterminate.
		progressTracker.setDeterministic(false);

		ReportHeader reportHeader = new ReportHeader();
		reportHeader.setAppName(wizardState.getAppInfo().getAppName());
		reportHeader.setPvmVersion(wizardState.getAppInfo().getAppVersion());
		reportHeader.setStartProcessing(startTime);
		reportHeader.setEndProcessing(finishTime);

		// The header carries the app name, app version and the start and finish times recorded by
		// runProcessing.
		ResultingReport resultingReport = reportGenerator.generate(reportHeader, parsingResult,
				wizardState.getSelectedFile());

		getWizardState().setReportLocation(resultingReport.getReport().toString());

		// The returned file is the report header, not the report; this is the file pack puts into
		// the zip. The report's own path goes into the wizard state.
		return resultingReport.getReportHeader();
	}

	private WizardState getWizardState()
	{
		return wizardState;
	}

	private String pack(final File reportFile, final ProgressTracker progressTracker) throws TechErrorException
	{
		LOGGER.info("Preparing data for sending ...");

		progressTracker.setMessage("Preparing data for sending ...");
		progressTracker.setDeterministic(false);

		if (outgoingFilePacker == null)
		{
			throw new TechErrorException("Outgoing file packer service can not be found!");
		} else
		{
			// The text before the last dot plus ".zip": "data.csv" gives "data.zip" and "a.tar.gz"
			// gives "a.tar.zip". A name without a dot keeps its full name, so "README" gives
			// "README.zip".
			final String outputFilename = StringUtils
					.substringBeforeLast(wizardState.getSelectedFile().getName(), ".") + ".zip";
			return outgoingFilePacker.pack(reportFile, outputFilename);
		}
	}

	private void parse(final InputStream stream, final ParserResult result, final ProgressTracker progressTracker)
			throws TechErrorException
	{
		LOGGER.info("Validating file...");

		progressTracker.setMessage(translator.getText("wizard.screen2.validating"));
		progressTracker.setDeterministic(true);

		try
		{
			if (parser == null)
			{
				throw new TechErrorException("Parser can not be found!");
			} else
			{
				parser.parse(stream, result, progressTracker);
			}

		} catch (ValidationFatalErrorException e)
		{
			// A parser-level fatal error becomes a TechErrorException, so runProcessing ends
			// through its catch with EXIT_CODE_TECH_ERR rather than the fatal-validation code.
			throw new TechErrorException("There is a technical error while input file was validating." + //
					"\n Please check the format of input file." + //
					"\n Cause: " + e.getMessage(), e);

		}
	}

	/**
	 * Called from runProcessing's finally block, so the summary is logged on every exit path.
	 */
	private void printSummary()
	{
		LOGGER.info("Validation result: " + summaryService.getValidationResultLine(wizardState));
		LOGGER.info("   Sending result: " + summaryService.getSendingResultLine(wizardState));
	}

	private ParserResult pseudomize(ParserResult parsingResult, final ProgressTracker progressTracker)
	{
		LOGGER.info("Pseudonymizing data ...");
		progressTracker.setMessage(translator.getText("wizard.screen2.pseudomyzing"));
		// runProcessing ignores the returned result and keeps working with the one it passed in.
		return pseudomizer.pseudomize(parsingResult, progressTracker);
	}

	/**
	 * Parses the input chunk by chunk into one shared result, then validates and writes the
	 * report. It packs and sends only when there is no fatal error and the controller confirms;
	 * declined sending returns the controller's abort code. Fatal validation errors return
	 * EXIT_CODE_FATAL_VALIDATION_ERR after the report is written. Any exception returns
	 * EXIT_CODE_TECH_ERR.
	 */
	@Override
	public AppExitCode runProcessing(DisplayController controller) throws TechErrorException
	{
		ParserResult result = null;
		try
		{
			result = parser.createParserResult();
			File reportFile = null;

			// Recorded before any parsing, so the report's start time includes name checking and
			// all chunk processing.
			startTime = LocalDateTime.now();

			File inputFile = wizardState.getSelectedFile();
			long filesize = inputFile.length();

			// Progress is counted in kilobytes, matching streamIterator.getKiloBytes() below. A
			// 5,000,000-byte file gives a maximum of 4882.
			progressTracker.setMaxProgress((int) (filesize / 1024));

			// The iterator must be given the file before the for-each loop starts iterating it.
			streamIterator.setInputFile(inputFile);
			LOGGER.info("Starting stream iterator");
			int streamCount = 0;
			progressTracker.setDeterministic(true);
			progressTracker.setMessage(translator.getText("wizard.screen2.caching"));

			// Runs before any chunk is parsed; errors it records in the result count in the
			// fatal-error checks that follow.
			validateFileName(result, inputFile.getName());

			for (InputStream streamChunk : streamIterator)
			{
				streamCount++;
				LOGGER.info("Stream chunk " + streamCount + " ...");
				parse(streamChunk, result, progressTracker);
				// Checks the shared result, so once a fatal error is recorded, later chunks are
				// still parsed but skip shuffling, pseudonymizing and medical data.
				if (!result.isThereAnyFatalError())
				{
					List clientRecords = result.getClientRecords();
					shuffle(progressTracker, clientRecords);
					pseudomize(result, progressTracker);
					generateMedicalData(result, progressTracker);
					// dispose is called only on this no-fatal path; the fatal path calls
					// fatalDispose once, after the loop.
					result.dispose();
				}
				// Progress advances after every chunk, whether or not the chunk was processed
				// further.
				progressTracker.setProgress(streamIterator.getKiloBytes());
				progressTracker.setMessage(translator.getText("wizard.screen2.caching"));
			}
			// Runs on the result accumulated from all chunks. A ValidationFatalErrorException here
			// becomes a TechErrorException and leads to EXIT_CODE_TECH_ERR.
			validate(result);
			finishProcessing(result);
			closeProcessing();
			finishTime = LocalDateTime.now();

			if (result.isThereAnyFatalError())
			{
				result.fatalDispose();
			}

			// The report is written in both the fatal and the non-fatal case, before the outcome
			// is decided.
			reportFile = generateReport(progressTracker, result);

			if (result.isThereAnyFatalError())
			{
				getWizardState().setSendingResult(SendingResult.ENTRY_FATALERRORS);
				getWizardState().setValidationResult(ValidationResult.ENTRY_FATALERRORS);

				LOGGER.error("There are some FATAL errors after validation process is finished.");

				return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
			} else
			{
				if (result.isThereAnyError())
				{
					getWizardState().setValidationResult(ValidationResult.ENTRY_NONFATALERRORS);

					LOGGER.error("There are some errors after validation process is finished.");
				} else
				{
					getWizardState().setValidationResult(ValidationResult.ENTRY_NOERRORS);
				}

				// The cast requires the parser's result to also be a ProcessingResult; otherwise
				// the exception is caught below as a technical error.
				if (!controller.confirmSend((ProcessingResult) result))
				{
					LOGGER.info("Sending declined.");
					getWizardState().setSendingResult(SendingResult.ENTRY_ABORTED);
					return controller.getExitCodeOnAbort();
				}
				String filename = pack(reportFile, progressTracker);
				// The sending outcome and exit code come from PVGService.
				return send(filename, progressTracker);
			}

		} catch (Exception e)
		{
			// Catches every exception, including runtime ones. When there is no cause, "" + null
			// shows the text "null".
			LOGGER.error(e.getMessage(), e);
			controller.showTechError(e.getMessage(), "" + e.getCause());

			// A validation outcome already recorded, such as ENTRY_NOERRORS before a failed pack
			// or send, is kept; only an undecided one becomes technical problem.
			if (wizardState.getValidationResult() == ValidationResult.ENTRY_UNDEFINED)
			{
				wizardState.setValidationResult(ValidationResult.ENTRY_TECHNICALPROBLEM);
			}

			wizardState.setSendingResult(SendingResult.ENTRY_TECHNICALPROBLEM);

			return AppExitCode.EXIT_CODE_TECH_ERR;
		} finally
		{
			// Runs on every path, including normal returns: closes the services again, ends the
			// progress display and logs the summary.
			closeProcessing();
			progressTracker.setFinished(true);
			printSummary();
		}
	}

	private void validate(ParserResult result) throws TechErrorException
	{
		// The post-parse validation is optional and is skipped when no validator is configured.
		if (parseResultValidator != null)
		{
			try
			{
				parseResultValidator.validate(result);
			} catch (ValidationFatalErrorException e)
			{
				throw new TechErrorException(
						"There is an error while input file was validated." + //
								"\n Please check the content of the input file." + //
								"\n Cause: " + e.getMessage(),
						e);
			}
		}
	}

	private void validateFileName(ParserResult result, String name)
	{
		fileNameValidator.checkFileName(result, name);
	}

	private AppExitCode send(String filename, ProgressTracker progressTracker) throws TechErrorException
	{
		LOGGER.info("Uploading " + filename + "...");
		// Uploading has no measurable progress, so the tracker is switched to indeterminate.
		progressTracker.setDeterministic(false);
		progressTracker.setMessage(translator.getText("wizard.screen2.uploading"));
		return pvgService.sendToDestinations(filename, wizardState);
	}

	@Override
	public void setConfigValidator(ConfigFileValidator configValidator)
	{
		this.configValidator = configValidator;
	}

	public void setMedicalDataService(MedicalDataService medicalDataService)
	{
		this.medicalDataService = medicalDataService;
	}

	public void setOutgoingFilePacker(OutgoingFilePacker packer)
	{
		this.outgoingFilePacker = packer;
	}

	public void setParser(Parser parser)
	{
		this.parser = parser;
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker)
	{
		this.progressTracker = progressTracker;
	}

	public void setPseudomizer(Pseudomizer pseudomizer)
	{
		this.pseudomizer = pseudomizer;
	}

	@Override
	public void setPvgService(PVGService pvgService)
	{
		this.pvgService = pvgService;
	}

	@Override
	public RouteCertificates listDestinations()
	{
		// Unlike the delegator, this asks PVGService directly and does not depend on the selected
		// file.
		return pvgService.listDestinations();
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig)
	{
		this.pvmConfig = pvmConfig;
	}

	public void setReportGenerator(ReportGenerator reportGenerator)
	{
		this.reportGenerator = reportGenerator;
	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys)
	{
		this.requiredTranslatorKeys = requiredTranslatorKeys;
	}

	public void setShufflingService(ShufflingService shufflingService)
	{
		this.shufflingService = shufflingService;
	}

	public void setStartTime(LocalDateTime startTime)
	{
		this.startTime = startTime;
	}

	public void setStreamIterator(StreamIteratorService streamIterator)
	{
		this.streamIterator = streamIterator;
	}

	@Override
	public void setSummaryService(SummaryService summaryService)
	{
		this.summaryService = summaryService;
	}

	@Override
	public void setTranslator(ITranslator translator)
	{
		this.translator = translator;
	}

	@Override
	public void setWizardState(WizardState wizardState)
	{
		this.wizardState = wizardState;
	}

	private void shuffle(ProgressTracker progressTracker, List clientRecords)
	{
		LOGGER.info("Shuffling records ...");
		progressTracker.setDeterministic(true);
		progressTracker.setMessage(translator.getText("wizard.screen2.shuffling"));
		shufflingService.shuffle(clientRecords, progressTracker);
	}

	@Override
	public void validateConfig() throws ConfigValidationException
	{
		configValidator.validate(translator, requiredTranslatorKeys);
		configValidator.validatePvmConfig(pvmConfig);

	}

	public FileNameValidator getFileNameValidator()
	{
		return fileNameValidator;
	}

	public void setFileNameValidator(FileNameValidator fileNameValidator)
	{
		this.fileNameValidator = fileNameValidator;
	}

	public ParseResultValidator getParseResultValidator()
	{
		return parseResultValidator;
	}

	public void setParseResultValidator(ParseResultValidator parseResultValidator)
	{
		this.parseResultValidator = parseResultValidator;
	}

}

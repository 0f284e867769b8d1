/*
 * Picks one of several registered file processors by inspecting a single line of the file selected
 * in the wizard state, then hands the whole run to that processor. runProcessing switches the
 * progress tracker to indeterminate mode and reads the guard line: the first line after skipFirst
 * lines that fully matches matchHeader. It then tests the guards in registration order, and select
 * restores the tracker in a finally block before the chosen processor runs. The choice is
 * remembered per file path so listDestinations can answer for it. With no match and no default, a
 * translated error is shown and a fatal validation exit code is returned.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.ValidationResult;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstLinePVMFileProcessorDelegator implements PvmFileProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(FirstLinePVMFileProcessorDelegator.class);
	/**
	 * Translator keys used by default for the message and cause shown when no processor is found;
	 * setErrorMessageKey and setErrorCauseKey replace them.
	 */
	public static final String DEFAULT_NO_LINE_MATCH_MESSAGE = "pvm.firstLineDelegator.message";
	public static final String DEFAULT_NO_LINE_MATCH_CAUSE = "pvm.firstLineDelegator.cause";

	/**
	 * Progress texts shown while the guard line is read and once selection has finished.
	 */
	public static final String MESSAGE_KEY_VALIDATING = "pvm.firstLineDelegator.validating";
	public static final String MESSAGE_KEY_DONE = "pvm.firstLineDelegator.done";

	private ProgressTracker progressTracker;
	private WizardState wizardState;
	private ITranslator translator;

	private String errorMessageKey = DEFAULT_NO_LINE_MATCH_MESSAGE;
	private String errorCauseKey = DEFAULT_NO_LINE_MATCH_CAUSE;

	/**
	 * Guards are tested in the order added and the first whose matches returns true wins;
	 * defaultDelegate is used only when none match.
	 */
	private List<GuardedProcessor> delegates = new ArrayList<>();
	private PvmFileProcessor defaultDelegate = null;

	/**
	 * The tracker's deterministic flag, saved in setup so teardown can put it back after the
	 * temporary indeterminate mode.
	 */
	private boolean trackerDeterministic;

	/**
	 * skipFirst lines are read and dropped before matching; matchHeader ".*" matches any line, so
	 * by default the first line after the skipped ones is the guard line.
	 */
	private String charsetName = "UTF-8";
	private int skipFirst = 0;
	private String matchHeader = ".*";

	/**
	 * Maps an input file path to the processor chosen for it; a later run on the same path
	 * overwrites the entry, and listDestinations reads it.
	 */
	private Map<String, PvmFileProcessor> recentSelections = new ConcurrentHashMap<>();

	@Override
	public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
		LOGGER.info("Run file processing by delegation...");
		File input = wizardState.getSelectedFile();
		progressTrackerSetup();

		// The line is null when no line matches or the file has fewer than skipFirst lines; the
		// guards then decide on a null line, and every built-in guard returns false for null.
		String line = readGuardLine(input, skipFirst, matchHeader);
		// select tears the tracker down before returning, so the processor below starts with the
		// original deterministic setting.
		PvmFileProcessor fileProcessor = select(input, line, delegates);

		if(fileProcessor != null) {
			LOGGER.info("File processor found. Running file processor");

			recentSelections.put(input.getPath(), fileProcessor);
			// The chosen processor's exit code is passed back unchanged.
			return fileProcessor.runProcessing(controller);
		}else {
			displayNoDelegateFound(controller);
			return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
		}
	}

	/**
	 * Overridable source of the file bytes; readGuardLine closes the stream it gets from here.
	 */
	protected InputStream createStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	// Skips the first lines, then returns the first line matching the expression (or null).
	String readGuardLine(File input, int skip, String matchExpr) {
		String line = null;
		// Decoded with charsetName; try-with-resources closes the reader and its stream even when
		// reading fails.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(createStream(input), charsetName))) {

			// i is the 1-based number of the next line to read and is used only in log output.
			long i = 1;
			// Lines are dropped one at a time; if the file ends first, readLine yields null and
			// the loop simply runs on until skip reaches zero.
			while(skip!=0) {
				line = reader.readLine();
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("[{}]{}", i, line);
				}
				i++;
				skip--;
			}

			// Cleared so that a skipped line is never returned as the guard line.
			line = null;
			// matches() needs the whole line to fit, so with "V\\d.*" the line "V2;data" is taken
			// but "xV2" is not.
			Pattern expr = Pattern.compile(matchExpr);

			while((line=reader.readLine())!=null) {
				if(expr.matcher(line).matches()) {
					LOGGER.info("[{}]{}", i, line);
					break;
				}
				i++;
			}
		} catch (IOException e) {
			// A read error is logged and not rethrown; the method then returns whatever line holds
			// at that point.
			LOGGER.error("Exception while reading selection line data: {}", e.getMessage(), e);
		}
		return line;
	}

	/**
	 * Returns the processor of the first guard that matches, else defaultDelegate, which may be
	 * null; the tracker teardown runs on every exit path, including a guard that throws.
	 */
	protected PvmFileProcessor select(File input, String line, List<GuardedProcessor> delegates) throws TechErrorException {
		try {
			for(GuardedProcessor current : delegates) {
				if(current.matches(input, line)) {
					return current.processor;
				}
			}
		}finally {
			progressTrackerTearDown();
		}
		LOGGER.debug("Resorting to default.");
		return this.defaultDelegate;
	}

	private void progressTrackerSetup() {
		if(progressTracker != null) {
			// Saved before being overridden so that teardown can restore it.
			trackerDeterministic = progressTracker.isDeterministic();
			progressTracker.setDeterministic(false);
			progressTracker.setMessage(translator.getText(MESSAGE_KEY_VALIDATING));
		}
	}

	private void progressTrackerTearDown() {
		if(progressTracker!=null) {
			progressTracker.setDeterministic(trackerDeterministic);
			progressTracker.setMessage(translator.getText(MESSAGE_KEY_DONE));
		}
	}

	/**
	 * Shows the translated error and marks both the validation and sending results as fatal in the
	 * wizard state. It also sets the tracker to finished, since no processor will run to finish
	 * it.
	 */
	private void displayNoDelegateFound(DisplayController controller) {
		LOGGER.error("File processor not found for {}. Unable to process file.", wizardState.getSelectedFile().getName());
		String errorMessage = translator.getText(errorMessageKey);
		String errorCause = translator.getText(errorCauseKey);
		controller.showTechError(errorMessage, errorCause);
		wizardState.setValidationResult(ValidationResult.ENTRY_FATALERRORS);
		wizardState.setSendingResult(SendingResult.ENTRY_FATALERRORS);

		if(progressTracker!=null) {
			progressTracker.setMessage(translator.getText(MESSAGE_KEY_DONE));
			progressTracker.setFinished(true);
		}
	}

	public void setDefaultDelegate(PvmFileProcessor defaultDelegate) {
		this.defaultDelegate = defaultDelegate;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setSkipFirst(int skip) {
		this.skipFirst = skip;
	}

	public void setMatchHeader(String matchHeader) {
		this.matchHeader = matchHeader;
	}

	/**
	 * Registers a guard that compares text at a fixed column: with startsAt 4 and version "3.0",
	 * the line "HEAD3.0.1" matches because substring(4) is "3.0.1".
	 */
	public void addDelegate(int startsAt, String version, PvmFileProcessor processor) {
		ProcessorForVersion d = new ProcessorForVersion();
		d.setProcessor(processor);
		d.setStartsAt(startsAt);
		d.setVersion(version);
		addDelegate(d);
	}

	public void addDelegateContainsText(String text, PvmFileProcessor processor) {
		ContainsText d = new ContainsText();
		d.setProcessor(processor);
		d.setText(text);
		addDelegate(d);
	}

	public void addDelegateNotContainsText(String text, PvmFileProcessor processor) {
		ContainsTextNot d = new ContainsTextNot();
		d.setProcessor(processor);
		d.setText(text);
		addDelegate(d);
	}

	public void addDelegateMatching(String regex, PvmFileProcessor processor) {
		MatchesRegEx d = new MatchesRegEx();
		d.setProcessor(processor);
		d.setRegEx(regex);
		addDelegate(d);
	}

	public void addDelegateNotMatching(String regex, PvmFileProcessor processor) {
		MatchesRegExNot d = new MatchesRegExNot();
		d.setProcessor(processor);
		d.setRegEx(regex);
		addDelegate(d);
	}

	/**
	 * Appended at the end, so this guard is tested after every guard added earlier.
	 */
	public void addDelegate(GuardedProcessor p) {
		delegates.add(p);
	}

	/**
	 * The validator, PVG service, config, required translator keys and summary service setters
	 * discard their argument; only the tracker, translator and wizard state are kept.
	 */
	@Override
	public void setConfigValidator(ConfigFileValidator configFileValidator) {
		;
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}

	@Override
	public void setPvgService(PVGService pvgService) {
		;
	}

	@Override
	public RouteCertificates listDestinations() {
		// Uses the processor chosen in the latest run for the currently selected path, if there is
		// one.
		PvmFileProcessor fileProcessor = recentSelections.get(wizardState.getSelectedFile().getPath());
		if(fileProcessor != null) {
			return fileProcessor.listDestinations();
		}

		// Without a recorded choice, concatenates the destinations of every guarded processor and
		// then the default; a destination listed by two processors appears twice.
		ArrayList<Destination> allDestinations = new ArrayList<>();
		for(GuardedProcessor delegate : delegates) {
			allDestinations.addAll(delegate.processor.listDestinations().getDestinations());
		}
		if(defaultDelegate != null) {
			allDestinations.addAll(defaultDelegate.listDestinations().getDestinations());
		}
		return new RouteCertificates(allDestinations);
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig) {
		;
	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		;
	}

	@Override
	public void setSummaryService(SummaryService summaryService) {
		;
	}

	@Override
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	@Override
	public void validateConfig() throws ConfigValidationException {
		// Validates each guarded processor and then the default; the first
		// ConfigValidationException stops the loop and propagates.
		for(GuardedProcessor d : delegates) {
			d.processor.validateConfig();
		}
		if(defaultDelegate != null) {
			defaultDelegate.validateConfig();
		}
	}

	public void setErrorCauseKey(String errorCauseKey) {
		this.errorCauseKey = errorCauseKey;
	}

	public void setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey = errorMessageKey;
	}

	/**
	 * Base guard whose matches always returns false, so an instance of this class itself is never
	 * selected; the subclasses override matches.
	 */
	public static class GuardedProcessor{
		PvmFileProcessor processor;

		public boolean matches(File input, String line) {
			return false;
		}

		public void setProcessor(PvmFileProcessor processor) {
			this.processor = processor;
		}
	}

	public static class ProcessorForVersion extends GuardedProcessor{
		private int at;
		private String version;

		@Override
		public boolean matches(File input, String line) {
			// The length check keeps substring(at) in range, so a line no longer than at never
			// matches.
			if(line!=null && line.length()>at) {
				return line.substring(at).startsWith(version);
			}
			return false;
		}

		public void setStartsAt(int startsAt) {
			this.at = startsAt;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	public static class ContainsText extends GuardedProcessor{
		String text;

		@Override
		public boolean matches(File input, String line) {
			if(line!=null) {
				return line.contains(text);
			}
			return false;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/**
	 * Negates ContainsText for non-null lines only; a null line still yields false.
	 */
	public static class ContainsTextNot extends ContainsText{

		@Override
		public boolean matches(File input, String line) {
			if(line!=null) {
				return !line.contains(text);
			}
			return false;
		}

	}

	/**
	 * Uses String.matches, so the whole line must fit regEx, which is compiled again on every
	 * call.
	 */
	public static class MatchesRegEx extends GuardedProcessor{
		String regEx;

		@Override
		public boolean matches(File input, String line) {
			if(line!=null) {
				return line.matches(regEx);
			}
			return false;
		}

		public void setRegEx(String regEx) {
			this.regEx = regEx;
		}
	}

	/**
	 * Like ContainsTextNot, returns false for a null line rather than true.
	 */
	public static class MatchesRegExNot extends MatchesRegEx{
		@Override
		public boolean matches(File input, String line) {
			if(line!=null) {
				return !line.matches(regEx);
			}
			return false;
		}
	}
}

/*
 * Chooses the processor for the selected file by checking the file against a list of XSD schemas
 * in registration order. The first schema the file validates against without errors picks its
 * paired processor, which then runs the processing. Its choice is remembered by file path so that
 * listDestinations can answer for the same file later. If nothing matches, an optional default
 * processor is used; otherwise the user sees a technical error and the run ends with a fatal
 * validation exit code. A progress tracker, when set, is switched to non-deterministic mode while
 * validating and restored afterwards.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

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
import nl.dorvolio.syrira.pvm.service.serverresource.RepositoryFileConverter;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.xml.XMLFactoryCache;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Delegate processing to one of {@link PvmFileProcessor}'s by XSD validation.
 * Once the XSD provided matches, the corresponding processor is called.
 *
 *
 */
public class ByXSDPvmFileProcessorDelegator implements PvmFileProcessor {
    /**
     * Pairs one XSD path with the processor to use when the input matches it, and acts as its own
     * SAX error handler so that schema errors are collected in a list instead of being thrown.
     */
    protected static class XSDGuardedProcessor implements ErrorHandler {
        String pathToXSD;
        PvmFileProcessor processor;
        /**
         * Holds the errors of the most recent validate call only; it stays null until the first
         * call.
         */
        List<SAXParseException> saxExceptions = null;

        public boolean inputAdheresToXSD(File input, RepositoryFileConverter converter) throws SAXException, IOException {
            validate(input, converter.getFileForPath(pathToXSD));
            // True only after a validation that collected no error or fatal error; warnings do not
            // count.
            return (saxExceptions != null && saxExceptions.isEmpty());
        }

        void validate(File input, File xsd) throws SAXException, IOException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Xml '{}' against schema '{}'...", input.getName(), xsd.getName());
            }

            SchemaFactory factory = XMLFactoryCache.getSchemaFactory();
            Source schemaFile = new StreamSource(xsd);
            Schema schema = factory.newSchema(schemaFile);


            // A fresh list for each call keeps errors from an earlier file out of this result.
            saxExceptions = new ArrayList<>();
            Validator validator = schema.newValidator();
            // Registering this object makes error and fatalError record problems in saxExceptions,
            // so validation goes on past the first error instead of stopping there.
            validator.setErrorHandler(this);
            try (InputStream in = new FileInputStream(input)) {
                validator.validate(new StreamSource(in));
            }
            
            if (saxExceptions.isEmpty()) {
                LOGGER.info("{} matches {}", input.getName(), xsd.getName());
            } else if (LOGGER.isDebugEnabled()) {
                 // The first violation is the last argument and is not used by a placeholder, so
                 // SLF4J logs it as a throwable with its stack trace.
                 LOGGER.debug("{}: XSD violation", xsd, saxExceptions.getFirst());
            } else {
                LOGGER.info("{}: {}", xsd.getName(), saxExceptions.getFirst().getMessage());
            }
        }

        @Override
        public void error(SAXParseException e) {
            saxExceptions.add(e);
        }

        @Override
        public void fatalError(SAXParseException e) {
            saxExceptions.add(e);
        }

        /**
         * Warnings are dropped, so a file that produces only warnings still counts as matching.
         */
        @Override
        public void warning(SAXParseException e) {
            //ignore
        }

        public void setPathToXSD(String pathToXSD) {
            this.pathToXSD = pathToXSD;
        }

        public void setProcessor(PvmFileProcessor processor) {
            this.processor = processor;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ByXSDPvmFileProcessorDelegator.class);

    /**
     * Translation keys for the error message and cause shown when no processor is found.
     */
    public static final String DEFAULT_NO_XSD_MATCH_MESSAGE = "pvm.ByXSDDelegator.message";
    public static final String DEFAULT_NO_XSD_MATCH_CAUSE = "pvm.ByXSDDelegator.cause";

    /**
     * Translation keys for the progress message during XSD checks and after them.
     */
    public static final String MESSAGE_KEY_VALIDATING = "pvm.ByXSDDelegator.validating";
    public static final String MESSAGE_KEY_DONE = "pvm.ByXSDDelegator.done";

    private ProgressTracker progressTracker;
    private WizardState wizardState;
    private ITranslator translator;

    private String errorMessageKey = DEFAULT_NO_XSD_MATCH_MESSAGE;
    private String errorCauseKey = DEFAULT_NO_XSD_MATCH_CAUSE;

    /**
     * Checked in list order, and the first match wins, so a more specific schema must be added
     * before a more general one.
     */
    private List<XSDGuardedProcessor> delegates = new ArrayList<>();
    private PvmFileProcessor defaultDelegate = null;

    /**
     * By default an XSD path is read as a plain file system path; setConverter can resolve paths
     * some other way.
     */
    private RepositoryFileConverter converter = File::new;

    /**
     * The tracker's determinism setting saved by progressTrackerSetup and put back by
     * progressTrackerTearDown.
     */
    private boolean trackerDeterministic;


    // remembers which processor was selected per file, to provide the destinations
    private final Map<String, PvmFileProcessor> recentSelections = new ConcurrentHashMap<>();


    @Override
    public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
        LOGGER.info("Run file processing by delegation...");
        File input = wizardState.getSelectedFile();
        // Needs wizardState to be set and to hold a selected file; a null return means no schema
        // matched, no default is set and no check failed.
        PvmFileProcessor fileProcessor = select(input, delegates);

        if (fileProcessor != null) {
            LOGGER.info("File processor found. Running file processor");
            // A later run on the same path replaces this entry.
            recentSelections.put(input.getPath(), fileProcessor);
            return fileProcessor.runProcessing(controller);
        }

        // Reached only when select returned null, because a failed check with no default throws
        // out of select instead.
        displayNoDelegateFound(controller);
        return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
    }

    protected PvmFileProcessor select(File input, List<XSDGuardedProcessor> delegates) throws TechErrorException {
        TechErrorException first = null;
        // Needs translator to be set whenever a progress tracker is set, since both tracker
        // helpers translate a message.
        progressTrackerSetup();

        for (XSDGuardedProcessor current: delegates) {
            try {
                // A file that does not match moves on to the next schema; a SAX or IO failure is
                // recorded and the loop also moves on.
                if (!current.inputAdheresToXSD(input, converter)) {
                    continue;
                }
                progressTrackerTearDown();
                return current.processor;
            } catch (SAXException sax ) {
                first = keepFirst(first, new TechErrorException("XSD Validation failed (SAX)", sax));
            } catch (IOException ioe) {
                first = keepFirst(first, new TechErrorException("XSD Validation failed (IO)", ioe));
            }
        }

        progressTrackerTearDown();

        // A default wins even over recorded failures, and with no default and no failures null is
        // returned. For example, if schema A fails to load, schema B does not match and there is
        // no default, A's exception is thrown; with a default D, D is returned.
        if (defaultDelegate != null || first == null) {
            LOGGER.debug("Resorting to default.");
            return defaultDelegate;

        }

        throw first;
    }

    /**
     * Keeps the earliest failure so the thrown exception points at the first schema that could not
     * be checked.
     */
    private TechErrorException keepFirst(TechErrorException first, TechErrorException current) {
        if (first != null)
            return first;
        else
            return current;
    }

    private void progressTrackerSetup() {
        if (progressTracker != null) {
            trackerDeterministic = progressTracker.isDeterministic();
            progressTracker.setDeterministic(false);
            progressTracker.setMessage(translator.getText(MESSAGE_KEY_VALIDATING));
        }
    }
    private void progressTrackerTearDown() {
        if (progressTracker != null) {
            progressTracker.setDeterministic(trackerDeterministic);
            progressTracker.setMessage(translator.getText(MESSAGE_KEY_DONE));
        }
    }

    /**
     * Marks validation and sending as fatal errors in the wizard state and, when a tracker is set,
     * ends its progress.
     */
    private void displayNoDelegateFound(DisplayController controller) {
        LOGGER.error("File processor not found for {}\nUnable to process file.", wizardState.getSelectedFile().getName());
        String errorMessage = translator.getText(this.errorMessageKey);
        String errorCause = translator.getText(this.errorCauseKey);

        controller.showTechError(errorMessage, errorCause);
        wizardState.setValidationResult(ValidationResult.ENTRY_FATALERRORS);
        wizardState.setSendingResult(SendingResult.ENTRY_FATALERRORS);

        if (progressTracker != null) {
            progressTracker.setMessage(translator.getText(MESSAGE_KEY_DONE));
            progressTracker.setFinished(true);
        }
    }

    public void setDefaultDelegate(PvmFileProcessor defaultDelegate) {
        this.defaultDelegate = defaultDelegate;
    }

    /**
     * Each inner list must hold the XSD path at index 0 and the processor at index 1; other types
     * fail with ClassCastException and shorter lists with IndexOutOfBoundsException. Elements
     * after index 1 are ignored, and pairs are appended to any already registered.
     */
    public void setDelegates(List<List<Object>> delegateList) {
        for (List<Object> pair: delegateList) {
            addDelegate(pair);
        }
    }

    private void addDelegate(List<Object> pair) {
        addDelegate(pair.get(0), pair.get(1));
    }

    private void addDelegate(Object xsd, Object proc) {
        addDelegate((String)xsd, (PvmFileProcessor)proc);
    }

    public void addDelegate(String pathToXSD, PvmFileProcessor processor) {
        XSDGuardedProcessor d = new XSDGuardedProcessor();
        d.setPathToXSD(pathToXSD);
        d.setProcessor(processor);
        this.delegates.add(d);
    }

    /**
     * These collaborators are ignored here and are not forwarded to the delegates.
     */
    @Override
    public void setConfigValidator(ConfigFileValidator configFileValidator) {

    }

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    @Override
    public void setPvgService(PVGService pvgService) {

    }

    @Override
    public RouteCertificates listDestinations() {

        // A file that has been processed gets only the destinations of the processor chosen for
        // it.
        PvmFileProcessor fileProcessor = recentSelections.get(wizardState.getSelectedFile().getPath());

        if (fileProcessor != null) {
            return fileProcessor.listDestinations();
        }


        // No choice but to gather every possible destination.
        ArrayList<Destination> allDestinations = new ArrayList<>();
        // Destinations from all delegates and the default are merged; duplicates are kept.
        for (XSDGuardedProcessor delegate: delegates) {
            allDestinations.addAll(delegate.processor.listDestinations().getDestinations());
        }

        if (defaultDelegate != null) {
            allDestinations.addAll(defaultDelegate.listDestinations().getDestinations());
        }

        return new RouteCertificates(allDestinations);
    }

    @Override
    public void setPvmConfig(PvmConfig pvmConfig) {

    }

    @Override
    public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {

    }

    @Override
    public void setSummaryService(SummaryService summaryService) {

    }

    @Override
    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    @Override
    public void setWizardState(WizardState wizardState) {
        this.wizardState = wizardState;
    }

    /**
     * Checks the delegates in registration order and then the default; the first failure stops the
     * check.
     */
    @Override
    public void validateConfig() throws ConfigValidationException {
        for (XSDGuardedProcessor d : delegates)
            d.processor.validateConfig();
        if (defaultDelegate != null)
            defaultDelegate.validateConfig();
    }

    public void setConverter(RepositoryFileConverter converter) {
        this.converter = converter;
    }
}

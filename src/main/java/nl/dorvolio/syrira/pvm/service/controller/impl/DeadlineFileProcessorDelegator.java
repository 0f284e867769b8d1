/*
 * Chooses between two processors by comparing a configured date with today. When the deadline,
 * parsed with the configured pattern, falls after today, the before processor is used; on the
 * deadline day itself, after it, or when the date cannot be parsed, onOrAfter is used. The choice
 * is made again on every runProcessing and listDestinations call, so it changes once the clock
 * passes the deadline. If no processor is set for the chosen side, one of the two nested
 * TechErrorException subclasses is thrown.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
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

public class DeadlineFileProcessorDelegator implements PvmFileProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeadlineFileProcessorDelegator.class);

    /**
     * The default date lies in the past, so unless setDeadline is called the onOrAfter processor
     * is chosen.
     */
    private String deadline = "19700101";
    private String pattern = "yyyyMMdd";
    private PvmFileProcessor before;
    private PvmFileProcessor onOrAfter;


    private PvmFileProcessor select() throws TechErrorException {
        return select(deadline, pattern, before, onOrAfter);
    }

    protected PvmFileProcessor select(String deadline, String pattern, PvmFileProcessor before, PvmFileProcessor after) throws TechErrorException {
        LocalDate date;
        try {
            // LocalDate.now uses the system default time zone. If today is the day before the
            // parsed date, isAfter is true and before is returned; on the parsed date itself it is
            // false and control falls through to the onOrAfter branch.
            date = LocalDate.parse(deadline, DateTimeFormatter.ofPattern(pattern));
            if (date.isAfter(LocalDate.now())) {
                LOGGER.debug("Before deadline of {}", deadline);
                if (before == null)
                    throw new NoProcessorAvailableBeforeException(deadline);
                return before;
            }

        } catch (TechErrorException tee) {
            throw tee;
        } catch (Exception e) {
            LOGGER.error("Deadline '{}' could not be handled.", deadline, e);
        }

        LOGGER.debug("Deadline of '{}' passed", deadline);
        if (after != null)
           return after;

        throw new NoProcessorAvailableAfterException(deadline);
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setBefore(PvmFileProcessor before) {
        this.before = before;
    }

    public void setOnOrAfter(PvmFileProcessor onOrAfter) {
        this.onOrAfter = onOrAfter;
    }

    /**
     * Both processors are checked, whichever side the current date would pick.
     */
    @Override
    public void validateConfig() throws ConfigValidationException {
        if (this.before != null)
            this.before.validateConfig();
        if (this.onOrAfter != null)
            this.onOrAfter.validateConfig();
    }

    @Override
    public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
        return select().runProcessing(controller);
    }

    @Override
    public RouteCertificates listDestinations() {
        // TechErrorException is checked and listDestinations declares none, so it is wrapped in an
        // IllegalStateException.
        try {
            return select().listDestinations();
        } catch (TechErrorException e) {
            LOGGER.error("We should not have gotten this far: {}", e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * These setters are ignored, so the before and onOrAfter processors must be wired directly.
     */
    @Override
    public void setTranslator(ITranslator translator) {

    }

    @Override
    public void setConfigValidator(ConfigFileValidator configValidator) {

    }

    @Override
    public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {

    }

    @Override
    public void setPvmConfig(PvmConfig pvmConfig) {

    }

    @Override
    public void setWizardState(WizardState wizardState) {

    }

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {

    }

    @Override
    public void setSummaryService(SummaryService summaryService) {

    }

    @Override
    public void setPvgService(PVGService pvgService) {

    }

    /**
     * The message carries the deadline text as configured, not as parsed.
     */
    public static class NoProcessorAvailableBeforeException extends TechErrorException {
        private static final long serialVersionUID = 1L;

        public NoProcessorAvailableBeforeException(String deadline) {
            super("Cannot find processor to handle input before "+deadline);
        }
    }

    public static class NoProcessorAvailableAfterException extends TechErrorException {
        private static final long serialVersionUID = 1L;

        public NoProcessorAvailableAfterException(String deadline) {
            super("Cannot find processor to handle input after "+deadline);
        }
    }
}

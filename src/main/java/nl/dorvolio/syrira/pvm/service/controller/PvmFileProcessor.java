/*
 * Defines the contract for processing the selected file. Collaborators are injected through the
 * setters, validateConfig checks the configuration beforehand, runProcessing drives the flow
 * through a DisplayController and returns an AppExitCode, and listDestinations reports the
 * reachable destinations as RouteCertificates. The delegating implementations forward
 * validateConfig, runProcessing and listDestinations to the processors they wrap.
 */
package nl.dorvolio.syrira.pvm.service.controller;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Process the selected bericht file
 */
public interface PvmFileProcessor {

    /**
     * Validate configuration
     */
    public void validateConfig() throws ConfigValidationException;

    /**
     * @param controller
     *            the display controller to display the messages according to
     *            the flow
     * @return the exit code of the processing
     * @throws TechErrorException
     *             if an error occurs.
     */
    public AppExitCode runProcessing(DisplayController controller)
            throws TechErrorException;

    /**
     * Implementations may leave any of these setters empty; the delegators in this package keep
     * only the collaborators they use and do not pass the rest on, so each wrapped processor must
     * be wired on its own.
     */
    public void setTranslator(ITranslator translator);

    public void setConfigValidator(ConfigFileValidator configValidator);

    public void setRequiredTranslatorKeys(
            RequiredTranslatorKeys requiredTranslatorKeys);

    public void setPvmConfig(PvmConfig pvmConfig);

    public void setWizardState(WizardState wizardState);

    public void setProgressTracker(ProgressTracker progressTracker);

    public void setSummaryService(SummaryService summaryService);

    public void setPvgService(PVGService pvgService);

    /**
     * For a delegator the answer depends on which wrapped processor is chosen for the current file
     * or date.
     */
    public RouteCertificates listDestinations();
}

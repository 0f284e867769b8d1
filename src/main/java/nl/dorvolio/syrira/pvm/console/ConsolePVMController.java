/*
 * Runs the PVM from the console without asking the user anything: launch checks the signing
 * certificate, stops on a fatal result, then optionally waits for the input file, checks and
 * pre-processes it and hands itself to the file processor, which calls back confirmSend to decide
 * whether to send. Collaborators and options come in through the setters and must be set before
 * launch; certificateValidator and workingDirService are used without null checks. Once the
 * certificate check passes, the working directory is cleaned however processing ends. Messages go
 * only to the log.
 */
package nl.dorvolio.syrira.pvm.console;

import java.io.File;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Controller for the main processing method.
 */
public class ConsolePVMController implements DisplayController {
    private static final Logger LOGGER = LoggerFactory.getLogger("Console");
    /**
     * Tags the error log entries that end the run with an exit code, so a log setup can pick them
     * out.
     */
    private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");
    private PvmFileProcessor pvmFileProcessor;
    private WizardState wizardState;
    private FileSelectionPreProcessor filePreProcessor;
    private Translator translator;
    private WorkingDirService workingDirService;
    private CertificateValidator certificateValidator;
    /**
     * When true, confirmSend refuses to send as soon as the processing result reports any error.
     */
    private boolean abortNonFatal = false; // abort at the last screen if there are any errors
    /**
     * When true, confirmSend refuses every send, whatever the result.
     */
    private boolean abortSending = false; // just abort
    private String certificatePath;
    private String certificatePassword;

    @Override
    public AppExitCode launch(final String filePath, boolean restart) {
        // A restart skips the certificate check, processing and the working-directory cleanup.
        if (restart) {
            LOGGER.warn("De PVM is ge-update en wordt afgesloten. Start opnieuw om de wijzigingen te activeren.");
            return AppExitCode.EXIT_CODE_RESTART;
        } else {
            final ValidationDescription validity = certificateValidator.validate(certificatePath, certificatePassword);
            // A null validity means nothing to report. A non-fatal one is only logged, and the run
            // goes on.
            if (validity != null && validity.isFatal()) {
                LOGGER.error(FATAL_MARKER, optionalText(validity.getErrorMsg()) + "[" + validity.getCode() + "]");
                return AppExitCode.EXIT_CODE_TECH_ERR;
            } else {

                showNonFatalMessage(validity);

                LOGGER.info("Selected file path: {}", filePath);
                try {
                    AppExitCode resultCode = validateFileAndPreProcess(filePath);
                    // A null code means the file was found and passed pre-processing. Any other
                    // code is returned without processing.
                    if (resultCode == null) {
                        resultCode = pvmFileProcessor.runProcessing(this);
                    }
                    return resultCode;
                } catch (TechErrorException e) {
                    LOGGER.error(e.getMessage(), e);
                    showTechError("A technical error has occurred.\nPlease try again or contact SyriRa for assistance.", e.getMessage());
                    return AppExitCode.EXIT_CODE_TECH_ERR;
                } finally {
                    // Runs also when processing throws. Cleanup failures are only logged, so they
                    // can't replace the exit code or the exception.
                    cleanWorkingDir();
                }

            }
        }
    }

    private void showNonFatalMessage(final ValidationDescription validity) {
        if (validity == null) {
            return;
        }
        LOGGER.info(optionalText(validity.getErrorMsg()));
    }

    /**
     * The key doubles as the default text, so without a translator or a translation the key itself
     * is logged.
     */
    String optionalText(final String key) {
        return optionalText(key, key);
    }

    private String optionalText(final String key, final String defaultText) {
        String text = defaultText;
        if (translator != null) {
            text = translator.getTextOrDefault(key, defaultText);
        }
        return text;
    }

    private void cleanWorkingDir() {
        try {
            workingDirService.clean();
        } catch (TechErrorException exception) {
            LOGGER.warn("Problem cleaning working directory, see debug logging for details. Exception: {}", exception.getMessage());
            LOGGER.debug(String.valueOf(exception), exception); // log full stack trace in debug mode
        }
    }

    private AppExitCode validateFileAndPreProcess(String filePath) {
        AppExitCode resultCode = null;
        File file = new File(filePath);
        waitForFile(file);
        // Checked after the optional wait, so a file that appears in time is accepted.
        if (file.exists() && file.canRead()) {
            wizardState.setSelectedFile(file);
        } else {
            LOGGER.error(FATAL_MARKER, "There is no such file: '{}', or it could not be read.", filePath);
            resultCode = AppExitCode.EXIT_CODE_FILE_NOT_FOUND_ERR;
        }

        // Pre-processing is skipped when no file processor is set.
        if (resultCode == null && pvmFileProcessor != null) {
            resultCode = preProcess(file);
        }
        return resultCode;
    }

    private void waitForFile(File file) {
        // indien vereist, wacht op bestand, kan getriggerd zijn door een ander process
        // - -Dpvm.console.secondsToWaitForFile=500
        try {
            long startTime = System.currentTimeMillis();
            // The property is in seconds and defaults to 0, which means no waiting. Only 1 to 3600
            // enables the wait. A non-numeric value throws NumberFormatException, which the catch
            // below logs, and then no waiting happens.
            int wait = Integer.parseInt(System.getProperty("pvm.console.secondsToWaitForFile", "0"));
            if (wait > 0 && wait <= 3600 && !file.exists()) {
                LOGGER.info("Waiting {} seconds for file {} to appear", wait, file.getPath());
                // do..while ensures Thread.sleep is called once, wait is always > 0 here
                do {
                    if (file.exists()) {
                        // wait a little more for the file to be settled
                        Thread.sleep(250);
                        break;
                    } else {
                        Thread.sleep(750); // sleep a little less than a full second
                    }
                } while (System.currentTimeMillis() - startTime <= wait * 1000L);
            }
        } catch (Exception e) {
            // Covers a bad property value and an interrupted sleep. The caller then checks the
            // file as it is.
            LOGGER.warn("Exception during waiting for file to appear: {}", e.getMessage());
        }
    }

    private AppExitCode preProcess(File file) {
        if (filePreProcessor != null) {
            String preProcessingResult = filePreProcessor.preProcess(file);
            // A non-null result is a message key. It is translated for the log and reported as a
            // file error.
            if (preProcessingResult != null) {
                String errorMessage = translator.getText(preProcessingResult);
                LOGGER.error(FATAL_MARKER, "Foutcode bij inlezen file: {}", errorMessage);
                return AppExitCode.EXIT_CODE_FILE_NOT_FOUND_ERR;
            }
        }
        return null;
    }

    @Override
    public void showTechError(final String msg, String cause) {
        LOGGER.error("{}\nCause: {}", msg, cause);
    }

    @Override
    public void showGenericError(final String msg, final String cause) {
        LOGGER.error("{}\nCause: {}", msg, cause);
    }

    public void setPvmFileProcessor(PvmFileProcessor pvmFileProcessor) {
        this.pvmFileProcessor = pvmFileProcessor;
    }

    public void setWizardState(final WizardState wizardState) {
        this.wizardState = wizardState;
    }

    @Override
    public void setFilePreProcessor(FileSelectionPreProcessor filePreProcessor) {
        this.filePreProcessor = filePreProcessor;
    }

    @Override
    public void startProcessing(File file) {
        // The console has no interactive file selection, so this entry point is refused.
        throw new UnsupportedOperationException("No terminal support");
    }

    public void setTranslator(final Translator translator) {
        this.translator = translator;
    }

    @Override
    public void showError(final String errorMsg) {
        // no terminal support
    }

    @Override
    public boolean confirmSend(ProcessingResult processingResult) {
        // Placeholders are filled in before the decision, so they are set even when sending is
        // refused.
        SwingPVMControllerImpl.providePlaceholderValues(translator, processingResult);
        if (abortSending) {
            return false;
        }
        // Example: abortNonFatal=false always sends; abortNonFatal=true sends only when
        // isThereAnyError() is false.
        return !abortNonFatal || !processingResult.isThereAnyError();
    }

    @Override
    public AppExitCode getExitCodeOnAbort() {
        // Every refusal in the console maps to the non-fatal validation error code.
        return AppExitCode.EXIT_CODE_NON_FATAL_VALIDATION_ERR;
    }

    public void setWorkingDirService(final WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setCertificateValidator(CertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    public void setCertificatePath(final String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public void setCertificatePassword(final String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public void setAbortNonFatal(boolean abortNonFatal) {
        this.abortNonFatal = abortNonFatal;
    }

    public void setAbortSending(boolean abortSending) {
        this.abortSending = abortSending;
    }
}

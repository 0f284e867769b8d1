package nl.dorvolio.syrira.pvm;

import java.io.File;

import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;

/**
 * Interface for the necessary communication with the display layer.
 *
 */
public interface DisplayController {

    /**
     * The display run's outcome is returned as an AppExitCode.
     */
    AppExitCode launch(String filePath, boolean restart);

    void showTechError(String msg, String cause);

    void showGenericError(String msg, String cause);

    void showError(String message);

    /**
     * Let user confirm which message is to be sent
     *
     * @return false if the result is not to be sent
     */
    boolean confirmSend(ProcessingResult result);

    /**
     * Exit code to use when the program is aborted.
     */
    AppExitCode getExitCodeOnAbort();

    void setFilePreProcessor(FileSelectionPreProcessor preprocessor);

    /**
     * Starts processing the given file.
     *
     * @param file the file with the document to process
     */
    void startProcessing(File file);
}

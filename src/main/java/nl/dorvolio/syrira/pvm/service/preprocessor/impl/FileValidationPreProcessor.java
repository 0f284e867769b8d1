/*
 * Spring-managed preprocessor that registers itself with both display controllers once they are
 * injected. It then runs the inherited validator chain, which returns the first failing key. When
 * an exception escapes a validator, it returns the configured errorKey.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.util.List;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

public class FileValidationPreProcessor extends DefaultFileSelectionPreProcessor implements FileSelectionPreProcessor {
    private DisplayController consoleController;
    private DisplayController guiController;
    private WorkingDirService workingDirService;

    @Override
    public void afterPropertiesSet() throws Exception {
        consoleController.setFilePreProcessor(this);
        guiController.setFilePreProcessor(this);
    }

    @Override
    public void setGuiController(DisplayController guiController) {
        this.guiController = guiController;
    }

    @Override
    public void setConsoleController(DisplayController consoleController) {
        this.consoleController = consoleController;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    /**
     * Replaces the inherited default list, so the empty-directory check runs only if the new list
     * includes it.
     */
    public void setValidators(List<FileValidator> validators) {
        this.validators = validators;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }
}

/*
 * Contract for checking a selected file; implementations also receive the GUI and console display
 * controllers, and Spring calls afterPropertiesSet after injection.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor;

import java.io.File;

import nl.dorvolio.syrira.pvm.DisplayController;

import org.springframework.beans.factory.InitializingBean;

public interface FileSelectionPreProcessor extends InitializingBean
{
    String preProcess(File file);

    void setGuiController(DisplayController guiController);
    void setConsoleController(DisplayController consoleController);
}

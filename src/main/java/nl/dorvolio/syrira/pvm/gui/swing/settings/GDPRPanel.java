package nl.dorvolio.syrira.pvm.gui.swing.settings;

import javax.swing.JComponent;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gui.WizardState;

/**
 * Lets the settings dialog place and drive a GDPR request panel through asJComponent() without
 * depending on the implementing class.
 */
public interface GDPRPanel {

    /**
     * @param displayController controller for the parent dialog/frame
     */
    void setGuiController(DisplayController displayController);

    /**
     * Updates the panel after the state of other screens changed.
     */
    void updateModelAndView();

    /**
     * Without a wizard state the request cannot be sent.
     */
    void setWizardState(WizardState wizardState);

    /**
     * @return itself as JComponent
     */
    JComponent asJComponent();
}

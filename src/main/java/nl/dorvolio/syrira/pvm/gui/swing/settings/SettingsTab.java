/*
 * Contract for one settings tab: title and tooltip keys, a component built from user properties,
 * validation, and submission.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

public interface SettingsTab {

    String getTitleKey();

    String getTooltipKey();

    boolean isSubmitButtonEnabled();

    JComponent createComponent(Properties userProperties);

    List<String> validate();

    void onSubmit(Properties userProperties);
}

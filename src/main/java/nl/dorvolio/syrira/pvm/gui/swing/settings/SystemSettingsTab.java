/*
 * A settings tab that also names the property keys holding security-sensitive values.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.Set;

interface SystemSettingsTab extends SettingsTab {

    Set<String> getSecuritySensitiveProperties();
}

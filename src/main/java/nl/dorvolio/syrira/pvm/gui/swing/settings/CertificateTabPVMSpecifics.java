/*
 * Supplies the PVM-specific property keys and placeholders to the shared certificate settings tab.
 * The p12 file and password are stored under pvg.p12file and pvg.p12password, and the remember
 * flag under pvm.p12file.password.remember. renewCertificate forwards a renewal request to the
 * enclosing SettingsDialog.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.gui.swing.settings.CertificateTabModuleSpecifics;

class CertificateTabPVMSpecifics implements CertificateTabModuleSpecifics {

    public boolean isP12PathPlaceholderActive(Properties userProperties) {
        // True only when the stored file path is exactly the literal placeholder; a missing
        // property gives false.
        return "$P12_PATH".equals(userProperties.getProperty("pvg.p12file"));
    }

    public String getP12File(Properties userProperties) {
        return userProperties.getProperty("pvg.p12file");
    }

    public boolean isCertificateConfigured(String filename) {
        return PropertiesUtil.isCertificateConfigured(filename);
    }

    public String getP12Password(Properties userProperties) {
        return userProperties.getProperty("pvg.p12password");
    }

    public String getPromptForPasswordPlaceholder() {
        return "$PROMPT_FOR_P12_PASSWORD";
    }

    public void setFilenameAndPasswordProperties(Properties userProperties, String filename, String password) {
        userProperties.setProperty("pvg.p12file", filename);
        userProperties.setProperty("pvg.p12password", password);
    }

    public void setRememberPasswordProperty(Properties userProperties, String rememberPassword) {
        userProperties.setProperty("pvm.p12file.password.remember", rememberPassword);
    }

    public Set<String> getSecuritySensitiveProperties() {
        // Only the password key is marked sensitive, and the returned set is immutable.
        return Collections.singleton("pvg.p12password");
    }

    public boolean isEditable() {
        return true;
    }

    public void renewCertificate(JComponent panel, ActivationcodeRequest acr) {
        // Walks up the component tree to the nearest JDialog. If there is none, or it is not a
        // SettingsDialog, the request is silently ignored.
        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, panel);

        if (dialog instanceof SettingsDialog settingsDialog) {
            settingsDialog.renewCertificate(acr);
        }        
    }
}

package nl.syrira.gui.swing.settings;

import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;

import nl.syrira.core.certificate.ActivationcodeRequest;

/**
 * What a certificate settings tab needs to know of the module it serves: where the module keeps
 * the p12 file, its password and the remember flag in the user properties.
 */
public interface CertificateTabModuleSpecifics {

	/**
	 * True while no certificate has been chosen yet (the path is still the placeholder).
	 */
	boolean isP12PathPlaceholderActive(Properties userProperties);

	String getP12File(Properties userProperties);

	boolean isCertificateConfigured(String filename);

	String getP12Password(Properties userProperties);

	/**
	 * The password value that means "ask the user for the password at start".
	 */
	String getPromptForPasswordPlaceholder();

	void setFilenameAndPasswordProperties(Properties userProperties, String filename, String password);

	void setRememberPasswordProperty(Properties userProperties, String rememberPassword);

	Set<String> getSecuritySensitiveProperties();

	boolean isEditable();

	/**
	 * Starts the renewal of the expiring certificate of the request, from the given tab panel.
	 */
	void renewCertificate(JComponent panel, ActivationcodeRequest acr);
}

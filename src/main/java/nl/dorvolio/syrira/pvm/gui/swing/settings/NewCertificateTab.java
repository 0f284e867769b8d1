/*
 * Settings tab that hosts NewCertificatePanel and has no submit action, validation or
 * security-sensitive properties, since the panel itself creates certificates. Its collaborators
 * come in through setters and must be set before createComponent, which passes them to the panel
 * constructor. renewCertificate hands a renewal request to the panel and returns the tab's
 * translated title, or null when no component has been created yet.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

final class NewCertificateTab extends AbstractSettingsTab implements SystemSettingsTab {

	private ITranslator translator;
	private CertificateService certificateService;
	private PVMRunnerContextConfigurer contextConfigurer;
	private boolean precookedPwd;
	private NewCertificatePanel panel;
	
	public boolean isSubmitButtonEnabled() {
		return false;
	}
	
	public JComponent createComponent(Properties properties) {
		// Each call builds a new panel and replaces the stored one, so later renewals go to the
		// latest panel.
		panel = new NewCertificatePanel(certificateService, translator, contextConfigurer, precookedPwd);
		return SettingsDialog.nestInOuterPanel(panel, BorderLayout.NORTH);
	}

	public List<String> validate() {
		return null;
	}

	public void onSubmit(Properties properties) {
		// Do nothing
	}
	
	@Override
	public Set<String> getSecuritySensitiveProperties() {
		return Collections.emptySet();
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	
	public void setCertificateService(CertificateService certificateService) {
		this.certificateService = certificateService;
	}

	public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
		this.contextConfigurer = contextConfigurer;
	}
	
	public void setPrecookedPwd(boolean precookedPwd) {
		this.precookedPwd = precookedPwd;
	}
	
	public String renewCertificate(ActivationcodeRequest acr) {
		if (panel != null) {
			panel.renewCertificate(acr);
			return this.translator.getText(getTitleKey());
		}
		return null;
	}
}

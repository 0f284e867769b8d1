/*
 * Provides a settings tab that shows GDPR information through a GDPRPanel and offers no submit
 * action. The translator, contents, wizard state and GUI controller are injected through setters
 * and must all be set before the first createComponent call, because the panel is built once from
 * them and then reused. Setter calls made after that do not reach the existing panel. Each
 * createComponent call refreshes the panel, or returns null when the user properties switch the
 * tab off. main shows the tab in a standalone frame using translations held in memory.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.springframework.core.io.ByteArrayResource;

public class GDPRTab extends AbstractSettingsTab implements SystemSettingsTab {

	public static final String TITLE_KEY = "tab.gdpr.title";

	public static final String TOOLTIP_KEY = "tab.gdpr.tooltip";

	public static final String ENABLED_USER_PROPERTY_KEY = "pvm.tab.gdpr.enabled";

	private WizardState wizardState;

	private ITranslator translator;

	private GDPRPanel panel;

	private DisplayController guiController;

	private GDPRContents gdprContents;

	@Override
	public String getTitleKey() {
		return TITLE_KEY;
	}

	@Override
	public String getTooltipKey() {
		return TOOLTIP_KEY;
	}

	@Override
	public boolean isSubmitButtonEnabled() {
		return false;
	}

	@Override
	public JComponent createComponent(Properties userProperties) {
		if (disabled(userProperties)) {
			return null;
		}
		if (panel == null) {
			panel = createPanel();
			panel.setWizardState(this.wizardState);
			panel.setGuiController(this.guiController);
		}
		panel.updateModelAndView();
		return panel.asJComponent();
	}

	/**
	 * Null properties count as enabled, and so does a missing key, since it defaults to "true";
	 * any value that parseBoolean does not read as true, such as "no", disables the tab.
	 */
	private boolean disabled(Properties userProperties) {
		return userProperties != null
				&& !Boolean.parseBoolean(userProperties.getProperty(ENABLED_USER_PROPERTY_KEY, "true"));
	}

	/**
	 * Protected so a subclass can supply another panel; it is called only once per tab instance.
	 */
	protected GDPRPanel createPanel() {
		return new GDPRPanelImpl(translator, gdprContents);
	}

	@Override
	public List<String> validate() {
		// never called since no submit action available for GDPR
		return null;
	}

	@Override
	public void onSubmit(Properties userProperties) {
		// no-op
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setGuiController(DisplayController guiController) {
		this.guiController = guiController;
	}

	/********************************
	 * Manual test entry point showing the tab in a standalone frame.
	 */
	public static void main(String[] args) {
		@SuppressWarnings("unused")
		GDPRContents akwaContents = new AkwaGDPRContentsImpl();
		@SuppressWarnings("unused")
		GDPRContents nivelContents = new NivelGDPRContentsImpl();
		GDPRContents rlvContents = new RLVGDPRContentsImpl();

		SwingUtilities.invokeLater(new Runnable() {
			GDPRContents contents = rlvContents;

			@Override
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.setTitle("Test GDPR tab");
				frame.setSize(800, 600);

				// The translations are read from an in-memory byte array. A failed load is ignored
				// so the frame still opens, and its texts then come from whatever the translator
				// returns for each key.
				Translator translator = new Translator();
				String example = "tab.gdpr.field.label.1=Koppelnummer\n" + //
						"tab.gdpr.field.tooltip.1=Identificatie van de persoon zoals gebruikt in de AKWA extractie\n" + //
						"tab.gdpr.field.placeholder.1=P12345678\n" + //
						"tab.gdpr.introduction=<html><body>Verstuur een verzoek om inzage of correctie</body></html>\n";

				ByteArrayResource translations = new ByteArrayResource(example.getBytes());
				translator.setTranslationsResource(translations);
				try {
					translator.initializeTranslations();
				} catch (IOException e) {
					// ignore
				}

				GDPRTab tab = new GDPRTab();
				tab.setWizardState(new WizardState());
				tab.setTranslator(translator);
				tab.setGdprContents(contents);
				// Null properties skip the enabled check, and no GUI controller is set, so the
				// panel receives null for it.
				frame.setContentPane(tab.createComponent(null));
				frame.setVisible(true);
			}
		});
	}

	@Override
	public Set<String> getSecuritySensitiveProperties() {
		return Collections.emptySet();
	}

	public void setGdprContents(GDPRContents gdprContents) {
		this.gdprContents = gdprContents;
	}
}

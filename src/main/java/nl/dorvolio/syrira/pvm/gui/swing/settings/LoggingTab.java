/*
 * Settings tab that shows a LoggingInformationPanel, creating it on first use and refreshing its
 * log file details each time the tab is shown. The translator must be set before the first
 * createComponent call, since the panel takes it at construction. Submit is enabled, yet onSubmit
 * and validate do nothing, because the panel's level toggle acts immediately. main shows the tab
 * without a translator, so the panel's built-in default texts are used.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;

public class LoggingTab implements SettingsTab {

	public static final String TITLE_KEY = "tab.logging.title";

	public static final String TOOLTIP_KEY = "tab.logging.tooltip";

	private ITranslator translator;

	private LoggingInformationPanel panel;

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
		return true;
	}

	@Override
	public JComponent createComponent(Properties userProperties) {
		// The user properties are ignored; this tab is never switched off.
		if (panel == null) {
			panel = new LoggingInformationPanel(translator);
		}
		panel.updateModelAndView();
		return panel;
	}

	@Override
	public List<String> validate() {
		return null;
	}

	@Override
	public void onSubmit(Properties userProperties) {
		/* no-op */

	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.setTitle("Test settingstab");
				frame.setSize(800, 600);
				frame.setContentPane(new LoggingTab().createComponent(null));
				frame.setVisible(true);
			}
		});

	}
}

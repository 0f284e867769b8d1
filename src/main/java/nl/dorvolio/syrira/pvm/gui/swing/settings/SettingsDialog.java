/*
 * Builds a modal settings window whose tabs come from the context configurer, each given a
 * FilterableProperties view over the shared user properties. System tabs get a view with an empty
 * key set, and all other tabs get one built from the keys the system tabs report as
 * security-sensitive. OK asks every tab to validate and shows each message. Only when no tab
 * returns one does it let each tab submit into its view, copy the views back, save, ask the
 * configurer to reinitialize and hide. Cancel only hides.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.syrira.core.util.FilterableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDialog extends JDialog implements ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 7015065833350260518L;
	private static final Logger LOGGER = LoggerFactory.getLogger(SettingsDialog.class);

	private PVMRunnerContextConfigurer contextConfigurer;
	private Properties userProperties;
	private Set<String> securitySensitiveProperties;
	private JTabbedPane tabbedPane;
	private ITranslator translator;

	public SettingsDialog(Frame owner, PVMRunnerContextConfigurer contextConfigurer, PropertiesLoader propertiesLoader, ITranslator translator) {
		super(owner, true);
		this.contextConfigurer = contextConfigurer;
		Rectangle ownerBounds = owner.getBounds();
		// Offsets the dialog 10 pixels right and down from the owner's corner: an owner at (100,
		// 50) puts it at (110, 60).
		this.setLocation(new Point(ownerBounds.x + 10, ownerBounds.y + 10));
		this.userProperties = propertiesLoader.getUserProperties();
		this.translator = translator; 


		setTitle(translator.getText("settingsdialog.title"));
		setSize(900, 445);
		// Uses the initial 900x445 as the floor, so the user can enlarge the dialog but not shrink
		// it.
		setMinimumSize(getSize());
		setResizable(true);

		JPanel buttons = new JPanel();
		JButton okButton = createOkButton();
		JButton cancelButton = createCancelButton();
		buttons.add(okButton);
		buttons.add(cancelButton);
		// Caps the button row at 30 pixels so the vertical BoxLayout gives extra height to the
		// tabbed pane.
		buttons.setMaximumSize(new Dimension(getWidth(), 30));

		tabbedPane = new JTabbedPane();
		// Must run before the loop, because getFilteredUserProperties reads this set.
		securitySensitiveProperties = collectSecuritySensitiveProperties(contextConfigurer.getSettingsTabs());
		for (SettingsTab tab : contextConfigurer.getSettingsTabs()) {
			String tabTitle  = translator.getText(tab.getTitleKey()); 
			// A tab that throws while building is logged and left out, and later tabs are still
			// added.
			try {
				JComponent component = tab.createComponent(getFilteredUserProperties(tab));
				if (component != null){
					// The OK button's enabled state is reset to this tab's flag whenever its
					// component is added to a showing hierarchy.
					addButtonStateListener(component, tab.isSubmitButtonEnabled(), okButton);

					tabbedPane.addTab(tabTitle, null, component, translator.getText(tab.getTooltipKey()));
				}
			}catch (RuntimeException rte){
				LOGGER.error("Exception while initializing tab", rte);
			}
		}


		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS)); 
		getContentPane().add(tabbedPane);
		getContentPane().add(buttons);

	}

	/**
	 * Unions the keys from every SystemSettingsTab, so duplicates collapse, and returns an empty
	 * set when there is none.
	 */
	private static Set<String> collectSecuritySensitiveProperties(List<SettingsTab> tabs) {
		Set<String> result = new HashSet<>();
		for (SettingsTab tab : tabs) {
			if (tab instanceof SystemSettingsTab system) {
				result.addAll(system.getSecuritySensitiveProperties());
			}
		}
		LOGGER.debug("Identified security-sensitive properties: " + result);
		return result;
	}

	/**
	 * Builds a fresh view on each call, always over the same userProperties object.
	 */
	private Properties getFilteredUserProperties(SettingsTab tab) {
		if (tab instanceof SystemSettingsTab) {
			return new FilterableProperties(userProperties, Collections.emptySet());
		} else {
			return new FilterableProperties(userProperties, securitySensitiveProperties);
		}
	}

	private void addButtonStateListener(final JComponent component, final boolean enableSubmitButton, final JButton submitButton) {
		component.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				submitButton.setEnabled(enableSubmitButton);
			}
		});

	}

	/**
	 * Compares against the translated titles and selects the first exact match; an unknown title
	 * changes nothing.
	 */
	public void selectTab(String tabTitle) {
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			if (tabTitle.equals(tabbedPane.getTitleAt(i))) {
				tabbedPane.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Every configured tab is asked, including any that failed to build. A null result counts as
	 * no messages, and messages keep tab order.
	 */
	private List<String> collectErrorMessagesFromTabs() {
		List<String> result = new ArrayList<>();
		for (SettingsTab settingsTab : contextConfigurer.getSettingsTabs()) {
			List<String> messages = settingsTab.validate();
			if (messages != null) {
				result.addAll(messages);
			}
		}

		return result;
	}

	private void showMessages(List<String> messages) {
		for (String message : messages) {
			// Each message is used as a translation key and shown in its own modal box, so three
			// errors need three dismissals.
			JOptionPane.showMessageDialog(this, translator.getText(message), translator.getText("settingsdialog.error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private JButton createOkButton() {
		JButton okButton = new JButton(translator.getText("settingsdialog.button.ok"));

		okButton.addActionListener(evt -> {
			List<String> messages = collectErrorMessagesFromTabs();
			showMessages(messages);
			// Any message keeps the dialog open with nothing saved.
			if (messages.isEmpty()) {
				//collect and save
				saveProperties();
				reInitializeProperties();
				setVisible(false);
			} 
		});
		return okButton;
	}

	public void reInitializeProperties() {
		contextConfigurer.reInitializeProperties();
	}

	private JButton createCancelButton() {
		JButton cancelButton = new JButton(translator.getText("settingsdialog.button.cancel"));
		cancelButton.addActionListener(evt -> setVisible(false));
		return cancelButton;
	}

	private void saveProperties() {
		// Each tab writes into its own view, whose entries are then copied into userProperties
		// before the single save below.
		for (SettingsTab tab : contextConfigurer.getSettingsTabs()) {
			Properties filtered = getFilteredUserProperties(tab);
			tab.onSubmit(filtered);
			userProperties.putAll(filtered);
		}
		try {
			contextConfigurer.getPropertiesUtil().saveUserProperties(userProperties);
		} catch (IOException e) {
			LOGGER.error("Unexpected error while updating user.properties", e);
			// Rethrown unchecked, so the OK handler stops before reinitializing and hiding.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both listener methods do nothing; the buttons use their own lambdas.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * Puts the panel at the given BorderLayout position; with BorderLayout.NORTH, for example, it
	 * stays at the top at its preferred height.
	 */
	public static JPanel nestInOuterPanel(JPanel panel, Object borderLayoutConstraints) {
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(panel, borderLayoutConstraints);
		return outerPanel;
	}

	/**
	 * Every NewCertificateTab is asked, and each non-null title it returns is selected in turn, so
	 * the last one wins.
	 */
	public void renewCertificate(ActivationcodeRequest acr) {
		for (SettingsTab settingsTab : contextConfigurer.getSettingsTabs()) {
			if (settingsTab instanceof NewCertificateTab newCertificateTab) {
				String title = newCertificateTab.renewCertificate(acr); 
				if (title != null) {
					this.selectTab(title);
				}
			}
		}
	}
}

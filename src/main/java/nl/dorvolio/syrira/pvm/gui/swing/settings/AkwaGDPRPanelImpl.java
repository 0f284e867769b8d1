/*
 * Builds a Swing form for submitting a GDPR rights request. It has a linking-number field above a
 * free-text explanation on the left, and provider and AGB fields above a validation message and a
 * submit button on the right. Field definitions are first built as Model objects, then turned into
 * JLabeledInput widgets and collected in a fixed order in `inputs`. Every text edit re-evaluates
 * whether the button is enabled, and each input's lastValidationResult change refreshes the shown
 * message. On submit, the values are written to an XML request file that is passed to the
 * DisplayController, so setWizardState and setGuiController must be called before the button is
 * used.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AkwaGDPRPanelImpl extends JPanel implements GDPRPanel {
    private static final long serialVersionUID = 2L;
    private static final Logger LOG = Logger.getLogger(AkwaGDPRPanelImpl.class);
    private static final int LABEL_WIDTH = 100;
    private static final String FIELD_KOPPELNUMMER = "koppelnummer";
    private static final String FIELD_AGB = "AGB";
    private static final String FIELD_ZORGAANBIEDER = "ZA";

    private ITranslator translator;
    private WizardState wizardState;
    private List<Model> models = new ArrayList<>();
    private DisplayController guiController;
    private List<JLabeledInput> inputs = new ArrayList<JLabeledInput>();

    private JButton sendButton;
    private JTextPane validationMessage;
    private JTextArea information;

    public AkwaGDPRPanelImpl(ITranslator translator) {
	super();
	this.translator = translator;
	// Models must exist before createUI runs, because createUI looks each one up by field name and
	// findModel yields null for a name it has not seen.
	initializeModels();
	createUI();
    }

    private void createUI() {
	JPanel form = new JPanel();
	form.setLayout(new GridLayout(1, 2));
	JPanel left = new JPanel(new GridBagLayout());
	JPanel right = new JPanel(new GridLayout(6, 1));

	form.add(left);
	form.add(right);

	validationMessage = createValidationMessageLabel();

	LastValidationResultListener lastValidationResultListener = new LastValidationResultListener();
	SendButtonListener sendButtonListener = new SendButtonListener();
	sendButton = new JButton(getText("tab.gdpr.button.text", "Submit"));
	sendButton.setToolTipText(getText("tab.gdpr.button.tooltip.text", "Create GDPR rights request and send it"));
	sendButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		// Only an existing file moves the flow on. The window is hidden first, and processing is
		// queued to run after the current button event has finished.
		File requestXml = createFile();
		if (requestXml != null && requestXml.exists()) {
		    SwingUtilities.windowForComponent(AkwaGDPRPanelImpl.this).setVisible(false);
		    SwingUtilities.invokeLater(() -> guiController.startProcessing(requestXml));
		} else {
		    LOG.info("No file, so not going anywhere...");
		}
	    }
	});

	int inputsOnRightPanel = 2;

	// A null panel keeps this input out of the right column because it is placed in the left grid
	// below, yet it still becomes index 0 of `inputs`. The ZA and AGB calls that follow make
	// indexes 1 and 2, which createFile relies on.
	JLabeledInput koppelnummer = addJLabeledInput(null, findModel(FIELD_KOPPELNUMMER), sendButtonListener,
		lastValidationResultListener);
	addJLabeledInput(right, findModel(FIELD_ZORGAANBIEDER), sendButtonListener, lastValidationResultListener);
	addJLabeledInput(right, findModel(FIELD_AGB), sendButtonListener, lastValidationResultListener);

	information = new JTextArea();
	JScrollPane scroll = new JScrollPane(information);
	scroll.setPreferredSize(new Dimension(280, 200));
	scroll.setMaximumSize(new Dimension(300, 230));
	JLabel infoLabel = new JLabel(getText("tab.gdpr.field.4.label", "Toelichting"));
	infoLabel.setLabelFor(information);
	infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
	infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
	scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
	JPanel infoPanel = new JPanel();
	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
	infoPanel.add(infoLabel);
	infoPanel.add(scroll);

	GridBagConstraints gbc = new GridBagConstraints();

	// Row 0 of the left column holds the linking number with a small vertical weight (0.1), so the
	// explanation below, with weight 1.0 and spanning four rows, takes most of the spare height.
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridheight = 1;
	gbc.weightx = 1.0;
	gbc.weighty = 0.1;
	gbc.anchor = GridBagConstraints.FIRST_LINE_START;
	left.add(koppelnummer, gbc);

	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 1;
	gbc.gridheight = 4;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.insets = new Insets(0, 5, 2, 0);
	left.add(infoPanel, gbc);

	// Pads the right column with 3 minus the input count glue fillers: with 2 inputs, one filler
	// sits between the fields and the message.
	for (int glue = 0; glue < 3 - inputsOnRightPanel; ++glue) {
	    right.add(Box.createGlue());
	}
	right.add(validationMessage);
	right.add(createButtonPanel(sendButton));

	setLayout(new BorderLayout());
	add(form, BorderLayout.CENTER);
	// The introduction appears only when its translation key exists, so the north area stays empty
	// otherwise.
	if (translator.isTranslationAvailable("tab.gdpr.introduction")) {
	    JComponent intro = createIntroduction(translator.getText("tab.gdpr.introduction"));
	    add(intro, BorderLayout.NORTH);
	} else {
	    LOG.info("No introduction text available, add tab.gdpr.introduction if desired.");
	}
    }

    /**
     * Linear search by exact field name, returning the first match or null when none matches.
     */
    private Model findModel(String fieldName) {
	for (Model m : models) {
	    if (m.getFieldName().equals(fieldName)) {
		return m;
	    }
	}
	return null;
    }

    /**
     * Builds three field definitions whose label, tooltip, placeholder and error texts are
     * translation keys. The linking number is required and checked against a case-insensitive
     * pattern of four or more ASCII letters or digits. AGB is required and uses a pattern that can
     * be overridden by translation, defaulting to 6 to 9 digits. The care provider field has only
     * a length pattern, defaulting to at most 255 characters.
     */
    private void initializeModels() {
	Model model = new Model();
	model.setColumns(15);
	model.setFieldName(FIELD_KOPPELNUMMER);
	model.setLabelText("tab.gdpr.field.label.1");
	model.setTooltip("tab.gdpr.field.tooltip.1");
	model.setPlaceholder("tab.gdpr.field.placeholder.1");
	TextValidator validator = new RequiredTextValidator();
	validator.setErrorMessage("tab.gdpr.koppelnummer.verplicht");
	model.addValidator(validator);
	validator = new RegexpTextValidator();
	validator.setParameter("(?i)[a-z0-9]{4,}");
	validator.setErrorMessage("tab.gdpr.koppelnummer.patroon");
	model.addValidator(validator);
	models.add(model);

	model = new Model();
	model.setColumns(15);
	model.setFieldName(FIELD_AGB);
	model.setLabelText("tab.gdpr.field.label.2");
	model.setTooltip("tab.gdpr.field.tooltip.2");
	model.setPlaceholder("tab.gdpr.field.placeholder.2");
	validator = new RequiredTextValidator();
	validator.setErrorMessage("tab.gdpr.agb.verplicht");
	model.addValidator(validator);
	validator = new RegexpTextValidator();
	validator.setParameter(getText("tab.gdpr.agb.regex", "[0-9]{6,9}"));
	validator.setErrorMessage("tab.gdpr.agb.patroon");
	model.addValidator(validator);
	models.add(model);

	model = new Model();
	model.setColumns(15);
	model.setFieldName(FIELD_ZORGAANBIEDER);
	model.setLabelText("tab.gdpr.field.label.3");
	model.setTooltip("tab.gdpr.field.tooltip.3");
	model.setPlaceholder("tab.gdpr.field.placeholder.3");
	validator = new RegexpTextValidator();
	validator.setParameter(getText("tab.gdpr.zorgaanbieder.regex", ".{0,255}"));
	validator.setErrorMessage("tab.gdpr.zorgaanbieder.patroon");
	model.addValidator(validator);
	models.add(model);
    }

    private Component createButtonPanel(JButton button) {
	FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
	JPanel panel = new JPanel(layout);
	// The 40-pixel vertical strut gives the button row a minimum height even though the button
	// itself is shorter.
	panel.add(Box.createVerticalStrut(40));
	panel.add(button);
	return panel;
    }

    private void updateStateSendButton() {
	// Starts false while no wizard state is set, so the button stays disabled until one arrives.
	// After that, every input must report valid input; with no inputs the result is simply whether
	// the state is set.
	boolean allValid = this.wizardState != null;
	for (JLabeledInput input : inputs) {
	    allValid = allValid && input.isInputValid();
	}
	sendButton.setEnabled(allValid);
    }

    private JComponent createIntroduction(String text) {
	return new JLabel(text);
    }

    private JTextPane createValidationMessageLabel() {
	StyledDocument document = new DefaultStyledDocument();
	Style style = document.getStyle(StyleContext.DEFAULT_STYLE);
	StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
	JTextPane pane = new JTextPane(document);
	pane.setEditable(false);
	// Takes the panel's own font and background so that the read-only pane reads like a centred
	// label rather than an editable field.
	pane.setFont(getFont());
	pane.setBackground(getBackground());
	return pane;
    }

    private JLabeledInput addJLabeledInput(JPanel panel, Model model, SendButtonListener sendButtonlistener,
	    LastValidationResultListener lastValidationResultListener) {
	JLabeledInput input = createInput(model, sendButtonlistener);
	// Each input reports validation changes to the shared message listener and text edits to the
	// button listener.
	input.addPropertyChangeListener("lastValidationResult", lastValidationResultListener);
	if (panel != null) {
	    panel.add(input);
	}
	inputs.add(input);
	return input;
    }

    private JLabeledInput createInput(Model model, SendButtonListener listener) {
	JLabeledInput input = new JLabeledInput(model, translator, LABEL_WIDTH);
	input.addDocumentListenerToInput(listener);
	return input;
    }

    /**
     * Reads values by position in `inputs`: 0 is the linking number stored as a source value, 1
     * the provider and 2 the AGB stored as attributes, together with the explanation text. Any
     * exception, for example a null wizard state, is logged and turned into null, which the button
     * handler treats as no file.
     */
    private File createFile() {
	PVMInputXMLFile xml = null;
	try {
	    xml = new PVMInputXMLFile()
		    .setAppInfo(wizardState.getAppInfo())
		    .addSourceValue(FIELD_KOPPELNUMMER, inputs.get(0).getText())
		    .setFilenamePrefix(getText("tab.gdpr.xml.filename.prefix", "syrira_gdpr"))
		    .textUnderData(information.getText())
		    .addAttribute("za", inputs.get(1).getText())
		    .addAttribute("agb", inputs.get(2).getText());
	    // The header text is optional and is added only when its translation key exists.
	    if (translator.isTranslationAvailable("tab.gdpr.xml.headerText")) {
		xml.includeHeaderText(translator.getText("tab.gdpr.xml.headerText"));
	    }
	    return xml.asFile();
	} catch (Exception e) {
	    LOG.error("Writing GDPR request to file failed...sorry!", e);
	    return null;
	}
    }

    private String getText(String key, String defaultText) {
	// Uses the default when there is no translator, or when a default is given and the key has no
	// translation. With a null default the translator is always asked. For example,
	// getText("tab.gdpr.agb.regex", "[0-9]{6,9}") without that translation returns "[0-9]{6,9}".
	if (translator == null || (defaultText != null && !translator.isTranslationAvailable(key))) {
	    return defaultText;
	}
	return translator.getText(key);
    }

    @Override
    public void setGuiController(DisplayController displayController) {
	guiController = displayController;
    }

    @Override
    public void updateModelAndView() {
	// Refreshes the button state, then seeds the explanation area, so a wizard state set since the
	// last call takes effect here.
	updateStateSendButton();
	updateInfoTextIfEmpty();
    }

    private void updateInfoTextIfEmpty() {
	// Fills the explanation only when it is blank (whitespace counts as blank) and a default text
	// is translated, so text the user has typed is never overwritten.
	if (translator == null || information == null || !StringUtils.isBlank(information.getText())
		|| !translator.isTranslationAvailable("tab.gdpr.field.4.defaultText")) {
	    return;
	}
	information.setText(translator.getText("tab.gdpr.field.4.defaultText"));
    }

    @Override
    public void setWizardState(WizardState wizardState) {
	this.wizardState = wizardState;
    }

    @Override
    public JComponent asJComponent() {
	return this;
    }

    /**
     * Shows the message of the input that just changed. If that input now has no message, it falls
     * back to the first still-invalid input in `inputs` order, so fixing one field reveals another
     * field's error. A message is used as a translation key when one exists and is shown unchanged
     * otherwise, and null clears the pane.
     */
    private class LastValidationResultListener implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	    String msg = ((JLabeledInput) evt.getSource()).getValidationMessage();
	    if (msg == null) {
		msg = findValidationMessageOfFirstInvalidInput();
	    }
	    String text = "";
	    if (msg != null && translator.isTranslationAvailable(msg)) {
		text = translator.getText(msg);
	    } else {
		text = ObjectUtils.defaultIfNull(msg, "");
	    }
	    validationMessage.setText(text);
	}

	private String findValidationMessageOfFirstInvalidInput() {
	    for (JLabeledInput input : inputs) {
		if (input.getValidationMessage() != null) {
		    return input.getValidationMessage();
		}
	    }
	    return null;
	}
    }

    /**
     * Every kind of document change in any input, whether insert, remove or attribute change,
     * triggers the same re-check of the submit button.
     */
    private class SendButtonListener implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {
	    updateStateSendButton();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	    updateStateSendButton();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
	    updateStateSendButton();
	}
    }
}

/*
 * Swing panel that shows the GDPR request form: up to three labeled inputs built from the Models
 * of a GDPRContents, a free-text explanation area, a validation message and a send button. The
 * constructor hands the translator to the contents before asking for models, then builds the
 * layout. Each edit in an input re-runs updateStateSendButton, and each input's
 * lastValidationResult change updates the message pane. Pressing send has the contents write the
 * request file from the input texts in field order plus the explanation, then hides the window and
 * passes the file to the DisplayController.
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
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.syrira.gui.swing.settings.AbstractValidationResultListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDPRPanelImpl extends JPanel implements GDPRPanel {

  private static final long serialVersionUID = 3L;

  private static final Logger LOGGER = LoggerFactory.getLogger(GDPRPanelImpl.class);

  private static final int LABEL_WIDTH = 100;

  private ITranslator translator;
  private WizardState wizardState;
  /**
   * Built once by the contents; findModel looks up fields in it by name.
   */
  private List<Model> models;

  // Next variables form the MVC glue to the parent window.
  private DisplayController guiController;
  // Variables are set by contained components.
  private List<JLabeledInput> inputs = new ArrayList<>();
  /**
   * Enabled only when a wizard state is set and every input is valid; see updateStateSendButton.
   */
  private JButton sendButton;

  // userfeedback
  private JTextPane validationMessage;
  private JTextArea information;

  public GDPRPanelImpl(ITranslator translator, GDPRContents gdprModelsInitializer) {
    this.translator = translator;
    // Must come before initializeModels, since creating a text field model reads validation
    // patterns from the translator.
    gdprModelsInitializer.setTranslator(translator);
    initializeModelsAndCreateUI(gdprModelsInitializer);
  }

  private void initializeModelsAndCreateUI(GDPRContents gdprModelsInitializer) {
    models = gdprModelsInitializer.initializeModels();
    createUI(gdprModelsInitializer);
  }

  /*
   * Left: the first field with the explanation text area below it.
   * Right: the other fields, the validation message and the send button.
   */
  private void createUI(GDPRContents gdprModelsInitializer) {
    JPanel form = new JPanel();
    // Two equal columns: the left one holds the first field and the explanation area, the right
    // one the remaining inputs, the message and the button.
    form.setLayout(new GridLayout(1, 2));
    JPanel left = new JPanel(new GridBagLayout()); // for vertical bleed inputfield
    // Six rows: two input slots padded with glue to three, then the message and the button panel,
    // leaving the sixth row empty.
    JPanel right = new JPanel(new GridLayout(6, 1));

    form.add(left);
    form.add(right);

    validationMessage = createValidationMessageLabel();

    LastValidationResultListener lastValidationResultListener = new LastValidationResultListener();
    SendButtonListener sendButtonListener = new SendButtonListener();

    sendButton = new JButton(getText("tab.gdpr.button.text", "Submit"));
    sendButton.setToolTipText(getText("tab.gdpr.button.tooltip.text", "Create GDPR rights request and send it"));
    sendButton.addActionListener( (ActionEvent e) -> {
      File requestXml = createFile(gdprModelsInitializer);
      // createFile returns null on failure, so this check covers both a failed write and a missing
      // file.
      if (requestXml != null && requestXml.exists()) {
        // The window is hidden rather than disposed. startProcessing is queued so it runs after
        // this action event finishes, and guiController must be set by then.
        SwingUtilities.windowForComponent(this).setVisible(false); // disappear, but should still be there, to come back to when appropriate
        SwingUtilities.invokeLater(() -> guiController.startProcessing(requestXml));
      } else {
        LOGGER.info("No file, so not going anywhere...");
      }
    });

    // fields, buttons, labels
    int inputsOnRightPanel = 0;

    // The first field goes to the left panel: the container is null here, and the input is added
    // with GridBagConstraints below. getFields must list at least one field, and each name must
    // match a model's field name.
    JLabeledInput jLabeledInput = addJLabeledInput(null, findModel(gdprModelsInitializer.getFields().get(0)), sendButtonListener, lastValidationResultListener);

    // Only fields two and three get inputs; any further fields are not shown. Adding to inputs in
    // this order keeps it in the same order as getFields, which createPVMInputXMLFile
    // implementations such as AkwaGDPRContentsImpl read by index.
    if (gdprModelsInitializer.getFieldCount() > 1) {
      addJLabeledInput(right, findModel(gdprModelsInitializer.getFields().get(1)), sendButtonListener, lastValidationResultListener);
      inputsOnRightPanel++;
    }
    if (gdprModelsInitializer.getFieldCount() > 2) {
      addJLabeledInput(right, findModel(gdprModelsInitializer.getFields().get(2)), sendButtonListener, lastValidationResultListener);
      inputsOnRightPanel++;
    }

    // 4th cell: explanation text area

    information = new JTextArea();
    JScrollPane scroll = new JScrollPane(information);
    scroll.setPreferredSize(new Dimension(280, 200));

    JLabel infoLabel = new JLabel(getText("tab.gdpr.field.4.label", "Toelichting"));
    infoLabel.setLabelFor(information);
    infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
    scroll.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
    infoPanel.add(infoLabel);
    infoPanel.add(scroll);

    // layout
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 0.1;
    // The small weighty keeps the first input near the top, while the explanation below takes most
    // of the extra height.
    gbc.anchor = GridBagConstraints.FIRST_LINE_START;
    left.add(jLabeledInput, gbc);

    gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridheight = 4;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.ABOVE_BASELINE_LEADING;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(0, 5, 20, 0);
    left.add(infoPanel, gbc);

    // Fills the input slots up to three so the message and button stay in the same rows. With
    // three fields one glue is added; with one field, three are added.
    for (int glue = 0; glue < 3 - inputsOnRightPanel; glue++) {
      right.add(Box.createGlue());
    }
    right.add(validationMessage);
    right.add(createButtonPanel(sendButton));

    setLayout(new BorderLayout());
    add(form, BorderLayout.CENTER);

    // add introduction text
    if (translator.isTranslationAvailable("tab.gdpr.introduction")) {
      JComponent intro = createIntroduction(translator.getText("tab.gdpr.introduction"));
      add(intro, BorderLayout.NORTH);
    } else {
      LOGGER.info("No introduction text available, add tab.gdpr.introduction if desired.");
    }

  }

  private Model findModel(String fieldName) {
    for (Model m : models) {
      if (m.getFieldName().equals(fieldName)) {
        return m;
      }
    }
    return null;
  }

  private Component createButtonPanel(JButton button) {
    FlowLayout layout = new FlowLayout(FlowLayout.CENTER);
    JPanel panel = new JPanel(layout);
    panel.add(Box.createVerticalStrut(40)); // vertical gap
    panel.add(button);
    return panel;
  }

  private void updateStateSendButton() {
    // Starts false without a wizard state, so the button stays disabled until setWizardState has
    // been called and an update has run.
    boolean allValid = wizardState != null;  // no need to bother the user, we shouldn't be open if wizard state not set!

    // The explanation area has no listener and is not validated, so only the labeled inputs
    // decide.
    for (JLabeledInput jli : inputs) {  // all labeled inputs need to be valid (or empty, then they're valid)
      allValid = allValid && jli.isInputValid();
    }

    sendButton.setEnabled(allValid);
  }

  private JComponent createIntroduction(String text) {
    return new JLabel(text);
  }

  protected JTextPane createValidationMessageLabel() {
    return AbstractSettingsTab.createBlendedTextPaneForPanel(this);
  }

  private JLabeledInput addJLabeledInput(JPanel panel, Model model,
      SendButtonListener sendButtonlistener,
      LastValidationResultListener lastValidationResultListener) {
    JLabeledInput input = createInput(model, sendButtonlistener);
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
   * Texts are taken in the order of the inputs list, which matches getFields; the explanation is
   * passed separately as information.
   */
  private File createFile(GDPRContents gdprModelsInitializer) {
    return gdprModelsInitializer.createFile(wizardState,
        inputs.stream().map(JLabeledInput::getText).collect(Collectors.toList()),
        information.getText());
  }

  private String getText(String key, String defaultText) {
    // Uses the translation when one exists, or in every case when no default is given. For
    // example, getText("tab.gdpr.button.text", "Submit") yields "Submit" if that key is not
    // translated, and a null translator always yields the default.
    if (translator != null && (defaultText == null || translator.isTranslationAvailable(key))) {
      return translator.getText(key);
    }
    return defaultText;
  }

  @Override
  public void setGuiController(DisplayController displayController) {
    this.guiController = displayController;
  }

  @Override
  public void updateModelAndView() {
    // Called after other screens change. It re-checks the send button and fills the explanation
    // with a default text only while it is still blank, so text the user typed is kept.
    updateStateSendButton();
    updateInfoTextIfEmpty();
  }

  private void updateInfoTextIfEmpty() {
    if (translator != null && information != null && StringUtils.isBlank(information.getText())
        && translator.isTranslationAvailable("tab.gdpr.field.4.defaultText")) {
      information.setText(translator.getText("tab.gdpr.field.4.defaultText"));
    }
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
   * Listens for changes in validation result.
   */
  private class LastValidationResultListener extends AbstractValidationResultListener {

    /**
     * Passes the panel's translator to the parent. The listener writes its result into
     * validationMessage and exposes the panel's inputs list through getInputs.
     */
    LastValidationResultListener() {
      super(GDPRPanelImpl.this.translator);
    }

    public void setValidationResultText(String text) {
      validationMessage.setText(text);
    }

    public List<JLabeledInput> getInputs() {
      return inputs;
    }

  }

  /**
   * Triggered by keyup/typing/user-input.
   */
  private class SendButtonListener implements DocumentListener {

    /**
     * Every kind of document change re-evaluates the send button, so its state follows each
     * keystroke.
     */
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

/*
 * Builds a settings tab with one editable control for each user property whose key is not
 * forbidden, and writes the edited values back on submit. createComponent sorts the keys and picks
 * a control for each one: a combobox when a dropdown translation exists, a checkbox for true/false
 * values, and a text input otherwise. It records every key and control in otherLabels and
 * otherFields, and the text inputs alone in inputs. Text inputs get validators matched by key
 * fragment, and a listener shows the newest validation message in one shared pane. onSubmit reads
 * each recorded control back, encrypting non-empty values of password or expected-encrypted keys.
 * The translator and forbidden keys must be set before createComponent runs.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledCheckbox;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledCombobox;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class OtherTab extends AbstractSettingsTab implements SystemSettingsTab {
    private static final Logger LOGGER = LoggerFactory.getLogger(OtherTab.class);
    private ITranslator translator;
    /**
     * Keys of the shown controls, in sorted order, so onSubmit writes them back in that order;
     * otherFields maps the same keys to their controls.
     */
    private List<String> otherLabels = new ArrayList<String>();
    private Map<String, JComponent> otherFields = new HashMap<String, JComponent>();
    private JTextPane validationMessage;
    private List<String> forbiddenKeys;
    /**
     * Only text inputs go here, so validate checks them and never the checkboxes or comboboxes.
     */
    private List<JLabeledInput> inputs = new ArrayList<>();
    /**
     * Keyed by a name fragment: every property key containing that fragment, ignoring case, gets
     * the listed validators; may stay null.
     */
    private Map<String, List<TextValidator>> validators;
    private PasswordDecryptingPropertyPlaceholderConfigurer configurer;

    @Override
    public boolean isSubmitButtonEnabled() {
        return true;
    }

    @Override
    public JComponent createComponent(Properties userProperties) {
        // Cleared so that a rebuilt component does not keep the fields of an earlier dialog.
        this.otherLabels.clear();
        this.otherFields.clear();
        this.inputs.clear();
        List<String> sortedKeys = getKeysSorted(userProperties);
        JPanel otherPanel = new JPanel();
        otherPanel.setLayout(new BoxLayout(otherPanel, BoxLayout.Y_AXIS));
        JPanel validatorPanel = new JPanel(new GridBagLayout());
        this.validationMessage = createValidationMessageLabel();
        for (String key : sortedKeys) {
            // A forbidden key gets no control, so onSubmit never touches its value.
            if (!this.forbiddenKeys.contains(key)) {
                String propertyValue = userProperties.getProperty(key);
                Component component;
                // The combobox test comes first, so a key with a dropdown translation gets a
                // combobox even when its value is "true".
                if (isCombobox(key)) {
                    component = createJComboBox(createModel(key), propertyValue, key);
                } else if (isBooleanField(propertyValue)) {
                    component = createJLabeledCheckBox(createModel(key), propertyValue, key);
                } else {
                    component = createJLabeledInput(createModel(key), propertyValue, key);
                }
                otherPanel.add(component);
                this.otherLabels.add(key);
                this.otherFields.put(key, (JComponent) component);
            }
        }
        // Show the validationMessage
        GridBagConstraints validationGridBag = new GridBagConstraints();
        validationGridBag.gridy = 1;
        validationGridBag.gridx = 2;
        validatorPanel.add(this.validationMessage, validationGridBag);
        // With no properties, or only forbidden ones, the caller gets null instead of an empty
        // scroll pane.
        if (this.otherFields.isEmpty()) {
            return null;
        }
        Container container = new Container();
        // GridLayout gives both cells the same height: the inputs on top, the validation message
        // below.
        container.setLayout(new GridLayout(2, 1));
        container.add(otherPanel);
        container.add(validatorPanel);
        return new JScrollPane(container, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    }

    private boolean isBooleanField(String propertyValue) {
        // Case-insensitive, so "TRUE" or "False" gives a checkbox, and onSubmit writes it back as
        // lowercase "true" or "false"; a null value gives false.
        return "true".equalsIgnoreCase(propertyValue) || "false".equalsIgnoreCase(propertyValue);
    }

    private boolean isCombobox(String key) {
        // For example, key "mode" becomes a combobox when
        // "settingsdialog.tab.other.mode.dropdown.1" has a translation; createJComboBox passes the
        // same prefix without ".1".
        return this.translator.isTranslationAvailable("settingsdialog.tab.other." + key + ".dropdown.1");
    }

    private JLabeledCheckbox createJLabeledCheckBox(Model model, String initialValue, String propertyName) {
        JLabeledCheckbox jLabeledCheckbox = new JLabeledCheckbox(model, translator, 280);
        // Boolean.valueOf ignores case, so "TRUE" starts selected.
        jLabeledCheckbox.setSelected(Boolean.valueOf(initialValue));
        return jLabeledCheckbox;
    }

    private JLabeledInput createJLabeledInput(Model model, String initialValue, String propertyName) {
        JLabeledInput jLabeledInput = new JLabeledInput(model, translator, 280, isPasswordProperty(propertyName));
        jLabeledInput.setText(initialValue);
        // Each change of this input's validation result rewrites the single shared message pane,
        // so only the most recent message shows.
        jLabeledInput.addPropertyChangeListener("lastValidationResult", new LastValidationResultListener());
        this.inputs.add(jLabeledInput);
        return jLabeledInput;
    }

    private JLabeledCombobox createJComboBox(Model model, String initialValue, String key) {
        JLabeledCombobox jLabeledCombobox = new JLabeledCombobox(model, translator, 280, "settingsdialog.tab.other." + key + ".dropdown");
        jLabeledCombobox.setSelectedValue(initialValue);
        return jLabeledCombobox;
    }

    private boolean isPasswordProperty(String propertyName) {
        // Substring match ignoring case, so "proxyPassword" and "db.PASSWORD.main" both give a
        // masked input and are encrypted on submit.
        return propertyName.toLowerCase().contains("password");
    }

    private Model createModel(String key) {
        Model model = new Model();
        model.setLabelText("settingsdialog.tab.other." + key);
        model.setPlaceholder("");
        model.setColumns(27);
        model.setFieldName("");
        model.setTooltip("settingsdialog.tab.other." + key + ".tooltip");
        model.setValidators(findValidators(key));
        return model;
    }

    /**
     * For example, with names "port" and "url", key "server.port" gets the "port" list; a key
     * matching several names gets all their lists, in the map's iteration order. A null map gives
     * an empty list.
     */
    private List<TextValidator> findValidators(String key) {
        List<TextValidator> result = new ArrayList<>();
        if (this.validators != null) {
            for (String name : this.validators.keySet()) {
                if (key.toLowerCase().contains(name.toLowerCase())) {
                    result.addAll(this.validators.get(name));
                }
            }
        }
        return result;
    }

    private List<String> getKeysSorted(Properties userProperties) {
        List<String> alphabetizedKeys = new ArrayList<>();
        for (Object key : userProperties.keySet()) {
            // Every key must be a String; any other key type throws ClassCastException here.
            alphabetizedKeys.add((String) key);
        }
        // Natural String order puts uppercase first, so "Zeta" comes before "alpha".
        Collections.sort(alphabetizedKeys);
        return alphabetizedKeys;
    }

    private JTextPane createValidationMessageLabel() {
        StyledDocument document = new DefaultStyledDocument();
        Style style = document.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
        JTextPane pane = new JTextPane(document);
        // A null background makes the pane take its parent's background, so it does not look like
        // an input box.
        pane.setBackground(null);
        pane.setEditable(false);
        return pane;
    }

    @Override
    public List<String> validate() {
        List<String> errorMessages = new ArrayList<>();
        for (JLabeledInput input : inputs) {
            if (!input.isInputValid()) {
                // Unlike the listener, the message is returned as is, without translation.
                errorMessages.add(input.getValidationMessage());
            }
        }
        return errorMessages;
    }

    private boolean needsEncryption(String key, String value) {
        // Null or empty values are stored as plain text, so clearing a password field writes an
        // empty string.
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        // A password key short-circuits before the configurer is read; any other non-empty value
        // reads configurer.expectedCryptedKeys, so the configurer must be set by then.
        return isPasswordProperty(key) || this.configurer.expectedCryptedKeys.contains(key);
    }

    @Override
    public void onSubmit(Properties userProperties) {
        for (String key : this.otherLabels) {
            JComponent field = this.otherFields.get(key);
            // Checked by control type because otherFields holds all three kinds under one
            // JComponent type.
            if (field instanceof JLabeledInput) {
                String value = ((JLabeledInput) field).getText();
                if (needsEncryption(key, value)) {
                    value = encryptInput(this.configurer, value);
                }
                userProperties.setProperty(key, value);
            } else if (field instanceof JLabeledCheckbox) {
                userProperties.setProperty(key, String.valueOf(((JLabeledCheckbox) field).isSelected()));
            } else if (field instanceof JLabeledCombobox) {
                userProperties.setProperty(key, ((JLabeledCombobox) field).getSelectedValue());
            } else {
                LOGGER.error("Could not store component " + key);
            }
        }
    }

    @Override
    public Set<String> getSecuritySensitiveProperties() {
        return Collections.emptySet(); // Dealt with in onSubmit
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    public void setForbiddenKeys(List<String> forbiddenKeys) {
        this.forbiddenKeys = forbiddenKeys;
    }

    public void setConfigurer(PasswordDecryptingPropertyPlaceholderConfigurer configurer) {
        this.configurer = configurer;
    }

    public void setValidators(Map<String, List<TextValidator>> validators) {
        this.validators = validators;
    }

    private class LastValidationResultListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The cast holds because only createJLabeledInput registers this listener.
            String msg = ((JLabeledInput) evt.getSource()).getValidationMessage();
            String text;
            // A message that the translator knows is treated as a translation key; otherwise it is
            // shown as it is, and null clears the pane.
            if ((msg != null && translator.isTranslationAvailable(msg))) {
                text = translator.getText(msg);
            } else {
                text = ObjectUtils.defaultIfNull(msg, "");
            }
            validationMessage.setText(text);
        }
    }
}

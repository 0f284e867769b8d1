/*
 * Builds a proxy settings tab with host, port, user, password, an NTLM checkbox and an NTLM
 * domain, filled from the http.proxy* and proxy.*.ntlm properties, and writes them back on submit.
 * createComponent must run before onSubmit, because it creates the fields that onSubmit reads. On
 * submit the host loses any http or https prefix and any inline ":port", and that port moves into
 * an empty port field. A port is saved only if it has at most six digits, and the password is
 * encrypted when it is non-empty and a configurer is set. Only the password key is reported as
 * security sensitive.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;

final class ProxyTab extends AbstractSettingsTab implements SystemSettingsTab {
    private static final String[] UNNECESSARY_SCHEMA_PREFIX = new String[] {"https://", "http://"};
    /**
     * Used with String.matches, so the whole text must be zero to six digits: "8080" and "" match,
     * "80a" and "1234567" do not.
     */
    private static final String UPTO_6_DIGITS_REGEX = "\\d{0,6}";
    private ITranslator translator;
    private JTextField hostField;
    private JTextField portField;
    private JTextField userField;
    private JPasswordField passwordField;
    private JCheckBox ntlmField;
    private JTextField domainField;
    private PasswordDecryptingPropertyPlaceholderConfigurer configurer;

    @Override
    public boolean isSubmitButtonEnabled() {
        return true;
    }

    @Override
    public JComponent createComponent(Properties userProperties) {
        // Labels for the fields  
        Dimension minimumSize = new Dimension(167, 20);
        JLabel hostLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.host.label"));
        this.hostField = new JTextField(40);
        this.hostField.setText(userProperties.getProperty("http.proxyHost"));
        this.hostField.setMinimumSize(minimumSize);
        JLabel portLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.port.label"));
        this.portField = new JTextField(40);
        this.portField.setText(userProperties.getProperty("http.proxyPort"));
        this.portField.setMinimumSize(minimumSize);
        JLabel userLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.user.label"));
        this.userField = new JTextField(40);
        this.userField.setText(userProperties.getProperty("http.proxyUser"));
        this.userField.setMinimumSize(minimumSize);
        JLabel passwordLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.password.label"));
        this.passwordField = new JPasswordField(40);
        this.passwordField.setText(userProperties.getProperty("http.proxyPassword"));
        this.passwordField.setMinimumSize(minimumSize);
        JLabel ntlmLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.ntlm.label"));
        this.ntlmField = new JCheckBox();
        this.ntlmField.setText(this.translator.getText("settingsdialog.tab.proxy.ntlm.text"));
        // An absent value or anything other than "true", ignoring case, leaves the box unchecked.
        boolean checked = "true".equalsIgnoreCase(userProperties.getProperty("proxy.authenticationschema.ntlm"));
        this.ntlmField.setSelected(checked);
        JLabel domainLabel = new JLabel(this.translator.getText("settingsdialog.tab.proxy.domain.label"));
        this.domainField = new JTextField(40);
        this.domainField.setText(userProperties.getProperty("proxy.domain.ntlm"));
        this.domainField.setMinimumSize(minimumSize);

        {
            // Add a copy and paste popup menu to the text fields
            addCopyAndPastePopupMenu(this.hostField, this.translator);
            addCopyAndPastePopupMenu(this.portField, this.translator);
            addCopyAndPastePopupMenu(this.userField, this.translator);
            addCopyAndPastePopupMenu(this.passwordField, this.translator);
            addCopyAndPastePopupMenu(this.domainField, this.translator);
        }

        {// Add both the labels and control in the panel using GridBagLayout
            // Labels sit in column 1, aligned to the line end; fields sit in column 2, stretched
            // horizontally, and weightx 1.0 gives them all extra width. Rows 1 to 6 are host,
            // port, user, password, NTLM and domain.
            GridBagConstraints hostLabelConstraints = new GridBagConstraints();
            hostLabelConstraints.gridy = 1;
            hostLabelConstraints.gridx = 1;
            hostLabelConstraints.insets = new Insets(20, 10, 0, 0);
            hostLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints hostFieldConstraints = new GridBagConstraints();
            hostFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            hostFieldConstraints.gridy = 1;
            hostFieldConstraints.gridx = 2;
            hostFieldConstraints.weightx = 1.0;
            hostFieldConstraints.insets = new Insets(20, 10, 0, 10);
            hostFieldConstraints.anchor = GridBagConstraints.NORTH;
            GridBagConstraints portLabelConstraints = new GridBagConstraints();
            portLabelConstraints.gridy = 2;
            portLabelConstraints.gridx = 1;
            portLabelConstraints.insets = new Insets(20, 10, 0, 0);
            portLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints portFieldConstraints = new GridBagConstraints();
            portFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            portFieldConstraints.gridy = 2;
            portFieldConstraints.gridx = 2;
            portFieldConstraints.weightx = 1.0;
            portFieldConstraints.insets = new Insets(20, 10, 0, 10);
            portFieldConstraints.anchor = GridBagConstraints.NORTH;
            GridBagConstraints userLabelConstraints = new GridBagConstraints();
            userLabelConstraints.gridy = 3;
            userLabelConstraints.gridx = 1;
            userLabelConstraints.insets = new Insets(20, 10, 0, 0);
            userLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints userFieldConstraints = new GridBagConstraints();
            userFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            userFieldConstraints.gridy = 3;
            userFieldConstraints.gridx = 2;
            userFieldConstraints.weightx = 1.0;
            userFieldConstraints.insets = new Insets(20, 10, 0, 10);
            userFieldConstraints.anchor = GridBagConstraints.NORTH;
            GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
            passwordLabelConstraints.gridy = 4;
            passwordLabelConstraints.gridx = 1;
            // The password and domain rows also have a 20-pixel bottom inset, which adds space
            // below them.
            passwordLabelConstraints.insets = new Insets(20, 10, 20, 0);
            passwordLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
            passwordFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            passwordFieldConstraints.gridy = 4;
            passwordFieldConstraints.gridx = 2;
            passwordFieldConstraints.weightx = 1.0;
            passwordFieldConstraints.insets = new Insets(20, 10, 20, 10);
            passwordFieldConstraints.anchor = GridBagConstraints.NORTH;
            GridBagConstraints ntlmLabelConstraints = new GridBagConstraints();
            ntlmLabelConstraints.gridy = 5;
            ntlmLabelConstraints.gridx = 1;
            ntlmLabelConstraints.insets = new Insets(20, 10, 0, 0);
            ntlmLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints ntlmFieldConstraints = new GridBagConstraints();
            ntlmFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            ntlmFieldConstraints.gridy = 5;
            ntlmFieldConstraints.gridx = 2;
            ntlmFieldConstraints.weightx = 1.0;
            ntlmFieldConstraints.insets = new Insets(20, 10, 0, 10);
            ntlmFieldConstraints.anchor = GridBagConstraints.NORTH;
            GridBagConstraints domainLabelConstraints = new GridBagConstraints();
            domainLabelConstraints.gridy = 6;
            domainLabelConstraints.gridx = 1;
            domainLabelConstraints.insets = new Insets(20, 10, 20, 0);
            domainLabelConstraints.anchor = GridBagConstraints.LINE_END;
            GridBagConstraints domainFieldConstraints = new GridBagConstraints();
            domainFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            domainFieldConstraints.gridy = 6;
            domainFieldConstraints.gridx = 2;
            domainFieldConstraints.weightx = 1.0;
            domainFieldConstraints.insets = new Insets(20, 10, 20, 10);
            domainFieldConstraints.anchor = GridBagConstraints.NORTH;
            JPanel proxyPanel = new JPanel();
            proxyPanel.setLayout(new GridBagLayout());
            proxyPanel.add(hostLabel, hostLabelConstraints);
            proxyPanel.add(this.hostField, hostFieldConstraints);
            proxyPanel.add(portLabel, portLabelConstraints);
            proxyPanel.add(this.portField, portFieldConstraints);
            proxyPanel.add(userLabel, userLabelConstraints);
            proxyPanel.add(this.userField, userFieldConstraints);
            proxyPanel.add(passwordLabel, passwordLabelConstraints);
            proxyPanel.add(this.passwordField, passwordFieldConstraints);
            proxyPanel.add(ntlmLabel, ntlmLabelConstraints);
            proxyPanel.add(this.ntlmField, ntlmFieldConstraints);
            proxyPanel.add(domainLabel, domainLabelConstraints);
            proxyPanel.add(this.domainField, domainFieldConstraints);
            return SettingsDialog.nestInOuterPanel(proxyPanel, BorderLayout.NORTH);
        }
    }

    @Override
    public List<String> validate() {
        // Returns null, not an empty list, so a caller must handle null.
        return null;
    }

    @Override
    public void onSubmit(Properties userProperties) {
        // This runs before the port check because it may copy an inline port into portField, which
        // the next lines then save.
        userProperties.setProperty("http.proxyHost", hostWithoutSchemaOrPort());
        // A port that fails the regex, such as "80a", leaves the earlier http.proxyPort value in
        // place; a blank field saves an empty string.
        if (this.portField.getText() != null && this.portField.getText().trim().matches(UPTO_6_DIGITS_REGEX)) {
            userProperties.setProperty("http.proxyPort", this.portField.getText().trim());
        }
        userProperties.setProperty("http.proxyUser", this.userField.getText());
        // Stored encrypted unless the password is empty or no configurer is set; then it is stored
        // in plain text.
        userProperties.setProperty("http.proxyPassword", encryptPassword());
        boolean checked = this.ntlmField.isSelected();
        userProperties.setProperty("proxy.authenticationschema.ntlm", Boolean.toString(checked));
        userProperties.setProperty("proxy.domain.ntlm", this.domainField.getText());
    }

    private String hostWithoutSchemaOrPort() {
        String host = this.hostField.getText();
        // With one argument this is simply "not blank"; a blank host skips the stripping and
        // dealWithPort returns it unchanged.
        if (StringUtils.isNoneBlank(host)) {
            host = host.trim();
            for (String schema : UNNECESSARY_SCHEMA_PREFIX) {
                if (host.startsWith(schema)) {
                    host = host.substring(schema.length());
                }
            }
        }
        return dealWithPort(host);
    }

    private String dealWithPort(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        String host = text;
        if (host.contains(":")) {// A value like myhost.example:9999
            // "proxy.example:8080" splits into "proxy.example" and "8080"; anything after a second
            // colon is dropped. For "host:" the trailing empty part is dropped, so inlinePort
            // becomes "".
            String[] parts = host.split(":");
            host = parts[0].trim();
            String inlinePort = parts.length > 1 ? parts[1].trim() : "";
            // The inline port only fills an empty port field, and the host field is rewritten at
            // the same time; if the port field already has text, the inline port is discarded but
            // the host is still returned without it.
            if (StringUtils.isBlank(this.portField.getText()) && inlinePort.matches(UPTO_6_DIGITS_REGEX)) {
                this.portField.setText(inlinePort);
                this.hostField.setText(host);
            }
        }
        return host;
    }

    private String encryptPassword() {
        // getPassword returns a char array, so it is turned into a String before the empty check
        // and encryption.
        String password = new String(this.passwordField.getPassword());
        if (!password.isEmpty() && this.configurer != null) {
            return encryptInput(this.configurer, password);
        }
        return password;
    }

    @Override
    public Set<String> getSecuritySensitiveProperties() {
        return Collections.singleton("http.proxyPassword");
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    public void setConfigurer(PasswordDecryptingPropertyPlaceholderConfigurer configurer) {
        this.configurer = configurer;
    }
}

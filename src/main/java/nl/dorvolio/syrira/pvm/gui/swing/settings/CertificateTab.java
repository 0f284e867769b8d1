/*
 * Settings tab where the user picks a PKCS12 certificate file, enters its password and chooses
 * whether the password is remembered. createComponent fills the fields from the user properties
 * and lays them out. Three things lead to updateCertificateInfoPanel: browse, pressing Enter in
 * the password field, and validate. That method opens the keystore and shows the subject, validity
 * and issuer below the fields. isP12PathPlaceholderActive is set in createComponent and then
 * governs both validate and onSubmit, so createComponent must run first. onSubmit writes the path,
 * the encrypted password and the remember flag back into the user properties.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nl.dorvolio.syrira.pvm.core.CertificateFileFilter;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificate.CertificateInfo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CertificateTab extends AbstractSettingsTab
        implements SystemSettingsTab {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateTab.class);
    
    private static final String DATE_FORMAT_KEY = "settingsdialog.tab.certificate.certificate.date.pattern";
    private static final String VALIDITY_KEY = "settingsdialog.tab.certificate.certificate.validityPeriod";
    private static final String ISSUER_KEY = "settingsdialog.tab.certificate.certificate.issuer";
    private static final String SELF_SIGNED_KEY = "settingsdialog.tab.certificate.certificate.selfSigned";
    private static final String INFO_TOOLTIP_KEY = "settingsdialog.tab.certificate.certificate.info.tooltip";

    /**
     * Replacement string for String.replaceAll in hideActivationCode. $1 inserts the kept prefix.
     * The match also consumes the slash after the code, so a value without a trailing slash drops
     * that slash from the result.
     */
    private String activationCodeReplacement = "$1-.../";

    private ITranslator translator;
    private CertificateUtil certificateUtil;
    private PasswordDecryptingPropertyPlaceholderConfigurer configurer;
    /**
     * Used only when the user properties have no pvm.p12file.password.remember entry.
     */
    private boolean rememberPasswordDefault;

    private JTextField p12FileNameField;
    private JPasswordField p12PasswordField;
    private JCheckBox rememberPasswordCheckBox;
    private JTextArea certificateInfo;

    @Override
    public boolean isSubmitButtonEnabled() {
        return true;
    }

    /**
     * True when the stored pvg.p12file is exactly $P12_PATH. It is set in createComponent and read
     * by validate and onSubmit, which skip checking and saving until an accepted certificate path
     * is in the field.
     */
    private boolean isP12PathPlaceholderActive;

    @Override
    public JComponent createComponent(final Properties userProperties) {
        isP12PathPlaceholderActive = "$P12_PATH".equals(userProperties.getProperty("pvg.p12file"));
        JLabel certificateLabel = new JLabel(translator.getText("settingsdialog.tab.certificate.certificate.label")); // Certificate
        JLabel rememberPasswordLabel = new JLabel(translator.getText("settingsdialog.tab.certificate.remember.password.label")); // Remember password label
        rememberPasswordCheckBox = new JCheckBox();
        rememberPasswordCheckBox.setSelected(initialValueRememberPassword(userProperties));
        p12FileNameField = new JTextField(60);
        // The user cannot type here, so a path comes only from the stored property or from the
        // file chooser in browse.
        p12FileNameField.setEditable(false);

        JButton browseButton = new JButton(translator.getText("settingsdialog.tab.certificate.browse"));
        browseButton.setPreferredSize(new Dimension(90, 20));
        browseButton.addActionListener(e -> browse());
        JLabel passwordLabel = new JLabel(translator.getText("settingsdialog.tab.certificate.password.label")); // Password
        p12PasswordField = new JPasswordField(20);
        p12PasswordField.setMinimumSize(new Dimension(167, 20));
        // Enter in the password field reads the keystore with the current path and password and
        // shows the details if that works.
        p12PasswordField.addActionListener(e -> updateCertificateInfoPanel(true));
        certificateInfo = new JTextArea();

        String pvgP12File = userProperties.getProperty("pvg.p12file");
        // Path and password are copied in only when PropertiesUtil.isCertificateConfigured accepts
        // the stored path; otherwise both fields stay empty.
        if(PropertiesUtil.isCertificateConfigured(pvgP12File)) {
            p12FileNameField.setText(pvgP12File);
            p12PasswordField.setText(userProperties.getProperty("pvg.p12password"));
        }
        certificateInfo.setEditable(false);
        certificateInfo.setOpaque(false);
        certificateInfo.setFont(passwordLabel.getFont());
        certificateInfo.setToolTipText(translator.getTextOrDefault(INFO_TOOLTIP_KEY, "certificate details"));
        // This must come after the password is filled in above. When the stored password is the
        // $PROMPT_FOR_P12_PASSWORD placeholder, in any case, the field is emptied so the
        // placeholder is never tried as a real password.
        makeP12PasswordFieldEmptyIfContainsPlaceHolder();

        // Arguments run gridy, gridx, weightx, fill, top, left, bottom, right, anchor. This gives
        // rows 3 to 6, with labels in column 1 and inputs in column 2. Only the path field gets
        // weightx 1, so it takes the extra width while the browse button stays beside it in column
        // 3.
        GridBagConstraints certificateLabelConstraints = getGridBagConstraints(3, 1, 0, GridBagConstraints.NONE, 100, 5, 0, 0, GridBagConstraints.EAST);
        GridBagConstraints p12FileNameFieldConstraints = getGridBagConstraints(3, 2, 1, GridBagConstraints.HORIZONTAL, 100, 10, 0, 0, GridBagConstraints.NORTH);
        GridBagConstraints browseButtonConstraints = getGridBagConstraints(3, 3, 0, GridBagConstraints.NONE, 100, 5, 0, 10, GridBagConstraints.NORTH);

        GridBagConstraints passwordLabelConstraints = getGridBagConstraints(4, 1, 0, GridBagConstraints.NONE, 20, 5, 20, 0, GridBagConstraints.EAST);
        GridBagConstraints p12PasswordFieldConstraints = getGridBagConstraints(4, 2, 0, GridBagConstraints.HORIZONTAL, 20, 10, 20, 10, GridBagConstraints.LINE_START);

        GridBagConstraints rememberPasswordLabelConstraints = getGridBagConstraints(5, 1, 0, GridBagConstraints.NONE, 10, 5, 0, 0, GridBagConstraints.EAST);
        GridBagConstraints rememberPasswordCheckboxConstraints = getGridBagConstraints(5, 2, 0, GridBagConstraints.NONE, 10, 5, 0, 0, GridBagConstraints.LINE_START);

        // The details area starts in column 2 and, with gridwidth 2, also spans the browse
        // button's column.
        GridBagConstraints infoConstraints = getGridBagConstraints(6, 2, 1, GridBagConstraints.HORIZONTAL, 20, 10, 20, 10, GridBagConstraints.NORTHEAST);
        infoConstraints.gridwidth = 2;

        JPanel certificatePanel = new JPanel();
        certificatePanel.setLayout(new GridBagLayout());
        certificatePanel.add(certificateLabel, certificateLabelConstraints);
        certificatePanel.add(p12FileNameField, p12FileNameFieldConstraints);
        certificatePanel.add(browseButton, browseButtonConstraints);
        certificatePanel.add(passwordLabel, passwordLabelConstraints);
        certificatePanel.add(p12PasswordField, p12PasswordFieldConstraints);
        certificatePanel.add(rememberPasswordLabel, rememberPasswordLabelConstraints);
        certificatePanel.add(rememberPasswordCheckBox, rememberPasswordCheckboxConstraints);
        certificatePanel.add(certificateInfo, infoConstraints);

        // filler components to fill remaining vertical space
        GridBagConstraints gbc = new GridBagConstraints();
        // Row 7 lies below the last used row. Its weighty of 1 takes all spare height, so the rows
        // above stay at the top.
        gbc.gridy = 7;
        gbc.weighty = 1.0;
        certificatePanel.add(Box.createVerticalGlue(), gbc);

        // Only show the certificate details if the certificate path is not a placeholder.
        if(!isP12PathPlaceholderActive) {
            updateCertificateInfoPanel(true);
        }

        return certificatePanel;
    }

    /**
     * Opens the PKCS12 keystore from the current path and password, takes its single certificate
     * and wraps it in CertificateInfo. Any exception while reading leaves info null. If show is
     * false or nothing was read, the area is cleared.
     */
    private void updateCertificateInfoPanel(final boolean show) {
        CertificateInfo info = null;
        if (sufficientInputDataForCertificateReadAttempt()) {
            try {
                X509Certificate certificate = (X509Certificate) certificateUtil.getSingleCertificate(certificateUtil.getKeyStore(
                        "PKCS12", p12FileNameField.getText(), new String(p12PasswordField.getPassword())));
                info = new CertificateInfo(certificate);
            } catch (Exception e) {
                // Could not read certificate.
            }
        }
        // Logged at info level every time, so it logs null when no certificate could be read.
        LOGGER.info("Certificate: {}", info);
        if (show && info != null) {
            try {
                // Three lines are shown: the subject DN with the activation code hidden, then the
                // validity period, then the issuer line. For the period, the VALIDITY_KEY text is
                // a format with two %s slots filled with the start and end dates, each formatted
                // with the DATE_FORMAT_KEY pattern (default dd-MM-yyyy HH:mm). The issuer line
                // reads self-signed when the issuer CN equals the subject CN, and names the issuer
                // otherwise.
                certificateInfo.setText(
                        hideActivationCode(info.getSubjectDN())
                                + "\n"
                                + String.format(translator.getTextOrDefault(VALIDITY_KEY, "%s - %s"),
                                info.getNotValidBefore(translator.getTextOrDefault(DATE_FORMAT_KEY, "dd-MM-yyyy HH:mm")),
                                info.getNotValidAfter(translator.getTextOrDefault(DATE_FORMAT_KEY, "dd-MM-yyyy HH:mm")))
                                + "\n"
                                + (info.getIssuerCN().equals(info.getSubjectCN())
                                ? translator.getTextOrDefault(SELF_SIGNED_KEY, "self-signed")
                                : String.format(translator.getTextOrDefault(ISSUER_KEY, "Issuer: %s"), info.getIssuerCN())));
            } catch(Exception e) {
                // Any exception while building the text shows N/A rather than leaving the previous
                // details in place.
                LOGGER.debug("Failed to display certificate details: {}", e.getMessage());
                certificateInfo.setText("N/A");
            }
        } else {
            certificateInfo.setText("");
        }
    }

    /**
     * Returns the Subject Distinguished Name with the activation code partly hidden: only the first four characters
     * after <code>ZTTP/AC:</code> are kept and the rest up to the next slash is replaced using the activation code
     * replacement pattern.
     * 
     * The default format for activation code replacement is <code>$1-.../</code>
     */
    String hideActivationCode(String subjectDN) {
        // Example with the default replacement: CN=x/ZTTP/AC:ABCD1234/O=y becomes
        // CN=x/ZTTP/AC:ABCD-.../O=y. [^/]+ needs at least one character, so a code of four
        // characters or fewer before the slash is not matched and the DN comes back unchanged. A
        // null subjectDN throws NullPointerException.
        return subjectDN.replaceAll("(ZTTP/AC:....)([^/]+)/", activationCodeReplacement);
    }

    private boolean sufficientInputDataForCertificateReadAttempt() {
        // Both a non-empty path and a non-empty password are needed. Without them no keystore read
        // is tried and the details end up cleared.
        return !StringUtils.isEmpty(p12FileNameField.getText()) && !ArrayUtils.isEmpty(p12PasswordField.getPassword());
    }

    private void makeP12PasswordFieldEmptyIfContainsPlaceHolder() {
        if ("$PROMPT_FOR_P12_PASSWORD".equalsIgnoreCase(new String(p12PasswordField.getPassword()))) {
            p12PasswordField.setText("");
        }
    }

    /**
     * gridy comes before gridx in the argument order. weightx is passed as an int and widened to
     * the double field.
     */
    private GridBagConstraints getGridBagConstraints(final int gridy, final int gridx, final int weightx, final int fill, final int top, final int left, final int bottom, final int right, final int anchor) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = fill;
        gridBagConstraints.gridy = gridy;
        gridBagConstraints.gridx = gridx;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.insets = new Insets(top, left, bottom, right);
        gridBagConstraints.anchor = anchor;
        return gridBagConstraints;
    }

    private boolean initialValueRememberPassword(final Properties userProperties) {
        if (userProperties.containsKey("pvm.p12file.password.remember")) {
            // A present entry counts as true only when it equals true, ignoring case; any other
            // text, such as yes, gives false.
            return userProperties.getProperty("pvm.p12file.password.remember").equalsIgnoreCase("true");
        }
        return rememberPasswordDefault;
    }

    private void browse() {

        // getCurrentDirectory may return null, and then JFileChooser opens in the user's default
        // directory.
        JFileChooser fileChooser = new JFileChooser(getCurrentDirectory());
        fileChooser.setFileFilter(new CertificateFileFilter(translator.getText("settingsdialog.tab.certificate.filechooser.filetypes.description")));
        int returnVal = fileChooser.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selFile = fileChooser.getSelectedFile();
            if (selFile != null) {
                p12FileNameField.setText(selFile.getAbsolutePath());
                // A newly chosen file makes the old password meaningless, so it is cleared. The
                // details are cleared too (show false) until a password is entered and confirmed.
                p12PasswordField.setText(null);
                updateCertificateInfoPanel(false);
            }
        }
    }

    /**
     * Gives the start folder for the file chooser. That is the path itself if it names an existing
     * directory, or its parent if it names an existing file. It returns null for an empty field, a
     * missing path or a file with no usable parent.
     */
    private File getCurrentDirectory() {
        String p12FileName = p12FileNameField.getText();
        if (p12FileName == null || p12FileName.trim().length() == 0) {
            return null;
        } else {
            File p12File = new File(p12FileName);
            if (!p12File.exists()) {
                return null;
            } else if (p12File.isDirectory()) {
                return p12File;
            } else {
                File parent = p12File.getParentFile();
                if (parent != null && parent.isDirectory() && parent.exists()) {
                    return parent;
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public List<String> validate(){
        // The list holds translation keys, not messages; an empty list means the tab passed.
        List<String> errors = new ArrayList<>();

        // The empty list lets the dialog go on. onSubmit tests the same condition, inverted, and
        // so leaves the stored path and password untouched.
        if(isP12PathPlaceholderActive && !PropertiesUtil.isCertificateConfigured(p12FileNameField.getText())) {
            // Skip the verification while the certificate path is still a placeholder.
            return errors;
        }

        if (StringUtils.isEmpty(p12FileNameField.getText())) {
            errors.add("settingsdialog.error.certificate.required");
        }

        if (ArrayUtils.isEmpty(p12PasswordField.getPassword())) {
            errors.add("settingsdialog.error.password.required");
        }
        // The keystore load runs even after a required-field error. An empty path or password can
        // therefore add settingsdialog.error.passwordcertificate as well when the load fails.
        try {
            char[] passwordCharacters = p12PasswordField.getPassword();
            certificateUtil.getKeyStore("PKCS12", p12FileNameField.getText(), new String(passwordCharacters));

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            errors.add("settingsdialog.error.passwordcertificate");
        }
        // Details are shown only when no error was found; any error clears them.
        updateCertificateInfoPanel(errors.isEmpty());
        return errors;
    }

    @Override
    public void onSubmit(final Properties userProperties) {
        // Path and encrypted password are written unless the placeholder is still active with no
        // accepted path, which keeps the stored placeholder values. The remember flag is written
        // every time, as true or false.
        if(!isP12PathPlaceholderActive || PropertiesUtil.isCertificateConfigured(p12FileNameField.getText())) {
            userProperties.setProperty("pvg.p12file", p12FileNameField.getText());
            userProperties.setProperty("pvg.p12password", encryptPassword());
        }
        userProperties.setProperty("pvm.p12file.password.remember", String.valueOf(rememberPasswordCheckBox.isSelected()));
    }

    /**
     * Stores ENCRYPTED_PREFIX followed by the configurer's encryption of the field's password, and
     * does so for an empty password too.
     */
    private String encryptPassword() {
        return encryptInput(configurer, new String(p12PasswordField.getPassword()));
    }

    @Override
    public Set<String> getSecuritySensitiveProperties() {
        // Only the password key is reported as sensitive; the path and the remember flag are not.
        return Collections.singleton("pvg.p12password");
    }

    /**
     * translator, certificateUtil and configurer are used without null checks, so these setters
     * must run before createComponent, validate or onSubmit.
     */
    public void setTranslator(final ITranslator translator) {
        this.translator = translator;
    }

    public void setCertificateUtil(final CertificateUtil certificateUtil) {
        this.certificateUtil = certificateUtil;
    }

    public void setConfigurer(final PasswordDecryptingPropertyPlaceholderConfigurer configurer) {
        this.configurer = configurer;
    }

    public void setRememberPasswordDefault(final boolean rememberPasswordDefault) {
        this.rememberPasswordDefault = rememberPasswordDefault;
    }

    /**
     * Sets the replacement pattern used for the matched activation code in the Subject Distinguished Name
     */
    public void setActivationCodeReplacement(final String activationCodeReplacement) {
        this.activationCodeReplacement = activationCodeReplacement;
    }
}

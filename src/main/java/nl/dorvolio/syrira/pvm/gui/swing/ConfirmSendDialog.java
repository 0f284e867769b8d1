package nl.dorvolio.syrira.pvm.gui.swing;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.service.summary.impl.SummaryServiceImpl;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog for confirming the sending of data.
 *
 */
class ConfirmSendDialog
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfirmSendDialog.class);

    private static final String SEND_EMPTY_CHECKBOX_LABEL_KEY = "screen.confirm.send.emptyCheckbox.label";

    private final List<Destination> destinations;

    private final String cmtDestination;

    private final boolean mustViewReportBeforeSend;
    private final boolean controllerSendEnabled;

    private final boolean initialAgreement;

    /**
     * The translator for look-ups.
     *
     */
    private final ITranslator translator;

    /**
     * The owner for the dialog.
     *
     */
    private final Frame owner;

    /**
     * The dialog result.
     *
     */
    private boolean result;

    /**
     * The dialog.
     *
     */
    private JDialog jDialog;

    /**
     * Create the dialog.
     *
     * @param destinations the destinations the data is sent to
     * @param translator the i18n-translator
     * @param owner the owner of the dialog
     */
    public ConfirmSendDialog(ITranslator translator, List<Destination> destinations, String cmtDestination, boolean mustViewReportBeforeSend,
        boolean sendEnabled, boolean initialEmptyAgreement, Frame owner)
    {
        this.mustViewReportBeforeSend = mustViewReportBeforeSend;
        this.translator = translator;
        this.owner = owner;
        this.destinations = destinations;
        this.cmtDestination = cmtDestination;
        this.controllerSendEnabled = sendEnabled;
        this.initialAgreement = initialEmptyAgreement;
    }

    /**
     * Main confirmation method (after construction).
     *
     * @return {@code true} when the user chose to send
     */
    public boolean confirm(boolean nonFatalErrors, File reportPath, boolean askUserToAgreeToEmpty)
    {
        // Runs before any translator look-up below. A null report path is passed on as null rather
        // than dereferenced.
        SummaryServiceImpl.providePlaceholderValues(translator, reportPath == null ? null : reportPath.getPath());
        jDialog = new JDialog(owner, translator.getText("screen.confirm.send.title"));

        JPanel messagePanel = new JPanel(new BorderLayout());

        JLabel instruction = new JLabel(translator.getText("screen.confirm.send.generic.instruction"));

        JButton cancelButton = new JButton(translator.getText("wizard.abort_text"));
        JButton showReportButton = new JButton(translator.getText("screen.confirm.send.show.report"));
        JButton sendButton = new JButton(translator.getText("screen.confirm.send.button"));

        cancelButton.addActionListener(new ButtonActionListener(Boolean.FALSE));

        // Checked once per dialog. When browsing is not supported, or there is no report to show,
        // the report button stays disabled and the must-view rule below is skipped, so send is not
        // left waiting on a click that cannot happen.
        boolean isBrowseSupported = reportPath != null && isBrowseSupported();

        ShowReportButtonActionListener showReportButtonActionListener = new ShowReportButtonActionListener(reportPath);
        showReportButton.addActionListener(showReportButtonActionListener);
        showReportButton.setEnabled(isBrowseSupported);

        sendButton.addActionListener(new ButtonActionListener(Boolean.TRUE));

        String activeToolTip = translator.getText("screen.confirm.send.button.enabled.tooltip");
        String inactiveToolTip = translator.getText("screen.confirm.send.button.disabled.tooltip");

        // sendButton is set here and possibly overruled later...
        sendButton.setEnabled(controllerSendEnabled);

        JCheckBox agreeToSendEmpty = new JCheckBox();
        // Viewing the report is required only when the browser can show it. Send starts disabled
        // and gets a listener only if the controller allows sending, so viewing never enables a
        // send the controller has disabled.
        if ((isBrowseSupported && mustViewReportBeforeSend))
        {
            sendButton.setEnabled(false);
            sendButton.setToolTipText(inactiveToolTip);
            if (controllerSendEnabled)
            {
                // The listener reads the checkbox only when clicked, so the checkbox state set
                // below still applies.
                showReportButtonActionListener.enableButtonAfterActionPerformed(sendButton, agreeToSendEmpty, activeToolTip);
            }
        }

        // The argument already includes controllerSendEnabled, so this gives the same answer as
        // the later check that swaps in the combined panel. Checkbox state and panel layout
        // therefore always agree.
        if (mustAskUserToAgreeToEmpty(controllerSendEnabled && askUserToAgreeToEmpty))
        {
            // initially selected or not, depending on user existing choices.
            agreeToSendEmpty.setSelected(initialAgreement);
            // only send button enabled after user checks this, starting with false if user already seen this;
            // a report that must be viewed first still keeps send disabled until it is viewed:
            sendButton.setEnabled(initialAgreement && !(isBrowseSupported && mustViewReportBeforeSend));
        }
        else
        {
            // Possibly send button was already activated based on controllerSendEnabled, it does not need adding the agreeToSendEmpty condition
            agreeToSendEmpty.setSelected(true);
        }

        // In case no adjustment was made to send button, the tooltip may need adjusting. (Partly duplicates logic from combination method)
        sendButton.setToolTipText(sendButton.isEnabled() ? activeToolTip : inactiveToolTip);

        // Customize the message based on the success of building the report.
        JLabel message = new JLabel(
            this.translationForOptionalKey("screen.confirm.send.validation_result.noerrors", "wizard.screen3.validation_result.noerrors"));
        // Replaces the no-errors text when the report has non-fatal errors.
        if (nonFatalErrors)
        {
            message = new JLabel(
                this.translationForOptionalKey("screen.confirm.send.validation_result.nofatalerrors", "wizard.screen3.validation_result.nofatalerrors"));
        }

        // Add a warning icon
        JLabel iconLabel = new JLabel(ImageLoader.getImageFromDefaultPackage("icon_warning.png"));
        // Built once and reused by the combined panel if that replaces messagePanel.
        JLabel destinationInformationLabel = createDestinationsLabel();

        messagePanel.add(message, BorderLayout.NORTH);
        messagePanel.add(destinationInformationLabel, BorderLayout.CENTER);
        messagePanel.add(instruction, BorderLayout.SOUTH);

        messagePanel.setBorder(createMessageBorder());

        JPanel buttonBar = new JPanel();
        buttonBar.add(cancelButton);
        buttonBar.add(showReportButton);
        buttonBar.add(sendButton);

        JPanel iconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        iconPanel.add(iconLabel);
        // Add some space around the icon
        iconPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 0));

        // The combined panel adds message, destinations and instruction again. Swing removes a
        // component from its old parent on add, so the first messagePanel is left empty and
        // dropped.
        if (mustAskUserToAgreeToEmpty(askUserToAgreeToEmpty))
        {
            messagePanel = createCombinedMessageAndAgreeToEmptyPanel(message, destinationInformationLabel, instruction, agreeToSendEmpty, sendButton,
                activeToolTip);
        }

        JPanel contentPanel = new JPanel();

        // Create the layout for the content pane
        contentPanel.setLayout(new BorderLayout());

        // Add the message panel (note that instruction was moved to the combined panel)
        contentPanel.add(messagePanel, BorderLayout.CENTER);

        // Add the button bar
        contentPanel.add(buttonBar, BorderLayout.SOUTH);

        // Add the icon panel
        contentPanel.add(iconPanel, BorderLayout.WEST);

        jDialog.add(contentPanel);

        jDialog.setResizable(true);
        // Modal, so setVisible blocks until a button disposes the dialog. Closing the window sets
        // no result, so confirm returns false.
        jDialog.setModal(true);
        jDialog.pack();
        jDialog.setLocationRelativeTo(owner);
        jDialog.setVisible(true);

        // Read only after the modal dialog has closed.
        return result;
    }

    /**
     * Decides if message that no pseudonyms were created needs this message. Agreement will always be asked, but when the rule is broken that the send
     * button is activated and not agreed upon at the same time, the conclusion is NO.
     *
     * @param askUserToAgreeToEmpty whether unpseudonymized transfer is even possible.
     *
     * @return yes or no
     */
    private boolean mustAskUserToAgreeToEmpty(boolean askUserToAgreeToEmpty)
    {
        // With no translator the checkbox feature counts as enabled.
        boolean enabled = true;

        if (translator != null)
        {
            // Setting the checkbox label translation to "DISABLED" (any case) turns the agreement
            // step off. A missing key yields "enabled".
            enabled = !"DISABLED".equalsIgnoreCase(translator.getTextOrDefault(SEND_EMPTY_CHECKBOX_LABEL_KEY, "enabled"));
        }

        return controllerSendEnabled && askUserToAgreeToEmpty && enabled;
    }

    /**
     * @return the empty border around the message panel
     */
    private Border createMessageBorder()
    {
        return BorderFactory
            .createEmptyBorder(12, 5, 5, 12);
    }

    /**
     * Creates the panel where you indicate the sending of no pseudonyms is intentional.
     *
     * @param message Message informing that the correctness of the data ie not ensured.
     * @param destinationInformationLabel label describing the destinations
     * @param instruction label with the instruction for the user
     * @param agreeToSendEmpty Checkbox that must be checked
     * @param sendButton button that must be activated to send
     * @param enabledSendButtonToolTipText text in the tooltip
     *
     * @return filled panel
     */
    private JPanel createCombinedMessageAndAgreeToEmptyPanel(JLabel message, JLabel destinationInformationLabel, JLabel instruction, JCheckBox agreeToSendEmpty,
        JButton sendButton, String enabledSendButtonToolTipText)
    {
        JPanel agreeToEmptyPanel = new JPanel();
        agreeToEmptyPanel.setLayout(new BorderLayout());

        JLabel emptyMessage = new JLabel(
            translator.getTextOrDefault("screen.confirm.send.empty", "Not a single pseudonym was generated.")
        );

        JPanel agreementBar = new JPanel(new FlowLayout(FlowLayout.LEADING));
        agreementBar.add(agreeToSendEmpty);

        agreementBar.add(new JLabel(
            translator.getTextOrDefault(SEND_EMPTY_CHECKBOX_LABEL_KEY, "Confirm to send unpseudonomised data")
        ));

        agreeToSendEmpty.setToolTipText(
            translator.getTextOrDefault("screen.confirm.send.emptyCheckbox.tooltip", "To prevent data leak, please confirm\nthat sending without pseudonyms is intentional.")
        );

        agreeToEmptyPanel.add(Box.createVerticalStrut(12), BorderLayout.NORTH);
        agreeToEmptyPanel.add(emptyMessage, BorderLayout.CENTER);
        agreeToEmptyPanel.add(agreementBar,  BorderLayout.SOUTH);

        // A checkbox already selected from an earlier agreement is locked, so the agreement cannot
        // be withdrawn.
        if (agreeToSendEmpty.isSelected())
        {
            agreeToSendEmpty.setEnabled(false);
        }

        // No listener for a locked checkbox, or when the controller disallows sending.
        if (this.controllerSendEnabled && agreeToSendEmpty.isEnabled())
        {
            SendButtonActivatingActionListener l = new SendButtonActivatingActionListener();
            // This listener both enables and disables send as the checkbox toggles, and it
            // restores the disabled tooltip on uncheck.
            l.enableButtonAfterActionPerformed(sendButton, agreeToSendEmpty, enabledSendButtonToolTipText);
            agreeToSendEmpty.addActionListener(l);
        }

        JPanel combiningPanel = new JPanel();
        combiningPanel.setLayout(new BorderLayout());
        combiningPanel.add(instruction, BorderLayout.NORTH);
        combiningPanel.add(agreeToEmptyPanel, BorderLayout.CENTER);

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BorderLayout());
        messagePanel.add(message, BorderLayout.NORTH);
        messagePanel.add(destinationInformationLabel, BorderLayout.CENTER);
        messagePanel.add(combiningPanel, BorderLayout.SOUTH);

        messagePanel.setBorder(createMessageBorder());

        return messagePanel;
    }

    /**
     * Finds the optional key first if it exists, delegating to the default key for translations when the optional key does not exist.
     *
     * @param optionalPreferredKey optional new key
     * @param defaultKey fallback key
     *
     * @return translation for either one of these keys.
     */
    private String translationForOptionalKey(String optionalPreferredKey, String defaultKey)
    {
        // The preferred key wins whenever the translator has it. Otherwise the fallback text is
        // logged at debug level.
        if (translator.isTranslationAvailable(optionalPreferredKey))
        {
            return translator.getText(optionalPreferredKey);
        }

        String text = translator.getText(defaultKey);
        LOGGER.debug("No translation for key '{}' provided, reverting to '{}': {}", optionalPreferredKey, defaultKey, text);
        return text;
    }

    /**
     * Checks for support for browsing from this desktop.
     *
     * @return whether browsing is supported.
     */
    private boolean isBrowseSupported()
    {
        // Desktop.getDesktop throws on headless or unsupported platforms. Any failure means no
        // browsing.
        try
        {
            return
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Creates a label with all destinations representing the place(s) where this data will be sent.
     *
     * @return the created label
     */
    private JLabel createDestinationsLabel()
    {
        StringBuilder destinationInfo = new StringBuilder();
        // With more than one destination the text is intro, then first, middle and last templates,
        // then the CMT template. Two destinations use only first and last; three use first, one
        // middle and last.
        if (destinations.size() > 1)
        {
            destinationInfo.append(translator.getText("screen.confirm.send.multiDestination.intro"));

            for (int i = 0; i < destinations.size(); i++)
            {
                Destination destination = destinations.get(i);
                StringSubstitutor destinationSubst = getStringSubstitutor(destination);

                if (i == 0)
                {
                    destinationInfo.append(destinationSubst.replace(translator.getText("screen.confirm.send.multiDestination.dest.first")));
                }
                else if (i == (destinations.size() - 1))
                {
                    destinationInfo.append(destinationSubst.replace(translator.getText("screen.confirm.send.multiDestination.dest.last")));
                }
                else
                {
                    destinationInfo.append(destinationSubst.replace(translator.getText("screen.confirm.send.multiDestination.dest")));
                }
            }

            // The null destination yields only {cmtURL} for the CMT template.
            StringSubstitutor strSubstitutor = getStringSubstitutor(null);
            destinationInfo.append(strSubstitutor.replace(translator.getText("screen.confirm.send.multiDestination.cmt")));
        }
        else if (destinations.size() == 1)
        {
            Destination destination = destinations.getFirst();
            StringSubstitutor destinationSubst = getStringSubstitutor(destination);

            destinationInfo.append(destinationSubst.replace(translator.getText("screen.confirm.send.singleDestination")));
        }
        else
        {
            // An empty list still uses the single-destination template, with a placeholder
            // destination whose name is fixed here.
            Destination destination = new Destination();
            destination.setName("niemand");

            StringSubstitutor destinationSubst = getStringSubstitutor(destination);
            destinationInfo.append(destinationSubst.replace(translator.getText("screen.confirm.send.singleDestination")));
        }

        return new JLabel(destinationInfo.toString());
    }

    /**
     * Provides data replacement in text.
     *
     * @param destination the destination to describe, or {@code null} for only the CMT URL
     * @return substitutor replacing {name}, {description} and {cmtURL}
     */
    private StringSubstitutor getStringSubstitutor(Destination destination)
    {
        Map<String, String> substitutes = new HashMap<>();
        if (destination != null)
        {
            substitutes.put("name", destination.getName());
            // An empty or null description falls back to the name.
            substitutes.put("description",
                StringUtils.isNotEmpty(destination.getDescription()) ? destination.getDescription() : destination.getName());
        }

        substitutes.put("cmtURL", getCmtServerURLForPrinting());

        // Delimiters are plain braces, so templates use {name}, not ${name}. {cmtURL} is always
        // available.
        return new StringSubstitutor(substitutes, "{", "}");
    }

    /**
     * Return CMT Server URL but in a clear form to test users.
     */
    private String getCmtServerURLForPrinting()
    {
        String cmtServerURL;
        try
        {
            // Only scheme and host are shown. Port, user info, path and query are dropped, so a
            // URL with a port and a path prints as scheme, "://" and host.
            URL url = new URI(this.cmtDestination).toURL();
            cmtServerURL = url.getProtocol() + "://" + url.getHost();

        }
        catch (MalformedURLException | URISyntaxException | IllegalArgumentException e)
        {
            // not a URI/URL anyway, so we will print it as it is.
            cmtServerURL = this.cmtDestination;
        }

        return cmtServerURL;
    }

    /**
     * Sets the result for the dialog.
     *
     * @param result {@code true} when the user chose to send
     */
    public void setResult(boolean result)
    {
        this.result = result;
    }

    /**
     * An action listener for changing the dialog result state and closing the dialog.
     *
     */
    public class ButtonActionListener implements ActionListener
    {
        /**
         * Result passed on.
         *
         */
        private final boolean passedOnResult;

        /**
         * Create the listener.
         *
         * @param result the result
         */
        public ButtonActionListener(boolean result)
        {
            this.passedOnResult = result;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The result is set before dispose, because dispose ends the modal wait in confirm.
            ConfirmSendDialog.this.setResult(this.passedOnResult);
            ConfirmSendDialog.this.jDialog.dispose();
        }
    }

    /**
     * Action listener for the report button that opens the report in the browser.
     *
     * Also activate the send button.
     */
    public static class ShowReportButtonActionListener extends SendButtonActivatingActionListener
    {
        private final File passedOnReportPath;

        public ShowReportButtonActionListener(File reportPath)
        {
            this.passedOnReportPath = reportPath;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The send button update in finally runs even when opening the report fails. A
                // failed attempt still counts as viewed, and the exception is rethrown after that.
                LOGGER.info("Path to Report is: " + passedOnReportPath.toURI());
                Desktop.getDesktop().browse(passedOnReportPath.toURI());
            }
            catch (IOException exception)
            {
                LOGGER.error("Could not open the browser with file: " + passedOnReportPath.toURI(), exception);
                throw new RuntimeException(exception);
            }
            finally
            {
                enableSendButton();
            }
        }
    }

    /**
     * Much like {@code showReportButton}.
     *
     * On action performed this listener sets send button to enabled and adds tooltipText
     */
    public static class SendButtonActivatingActionListener implements ActionListener
    {
        private JButton sendButton;
        private String tooltip;

        private JCheckBox agreeToSendEmpty;

        private String tooltipTextDisabled;

        /**
         *
         * @param button the send button to enable
         * @param cb the checkbox that must be selected before enabling
         * @param enabledSendButtonTooltip tooltip for the enabled send button
         *
         */
        public void enableButtonAfterActionPerformed(JButton button, JCheckBox cb, String enabledSendButtonTooltip)
        {
            // Until this is called sendButton is null and enableSendButton does nothing. Once it
            // is set, cb must not be null.
            this.sendButton = button;
            this.tooltip = enabledSendButtonTooltip;
            this.agreeToSendEmpty = cb;
        }

        void enableSendButton()
        {
            if (this.sendButton != null)
            {
                // Send is enabled only while the checkbox is selected. When there is no agreement
                // step, the checkbox is preselected.
                if (this.agreeToSendEmpty.isSelected())
                {
                    String s = this.sendButton.getToolTipText();
                    // Remember the disabled tooltip once, while the button is still disabled, to restore it later.
                    if ((this.tooltipTextDisabled == null) && !sendButton.isEnabled())
                    {
                        this.tooltipTextDisabled = s;
                    }
                    this.sendButton.setEnabled(true);
                    this.sendButton.setToolTipText(this.tooltip);
                }
                else
                {
                    this.sendButton.setEnabled(false);
                    // Restores the tooltip only if one was captured while the button was disabled.
                    if (this.tooltipTextDisabled != null)
                    {
                        this.sendButton.setToolTipText(this.tooltipTextDisabled);
                    }
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            enableSendButton();
        }
    }
}

/*
 * Drives a Swing wizard that takes the user from choosing destinations and a file, through
 * processing, to a summary, and shows the error, restart and send-confirmation dialogs. launch
 * hands work to the Event Dispatch Thread, where launchOnEDT applies the look and feel and tooltip
 * delay, then either shows the restart message and exits or builds the wizard from the injected
 * services and flags. All setters must run before that task does, because their fields are read
 * only when the screens are built. startProcessing and confirmSend depend on the wizard field that
 * launchOnEDT creates.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import com.nexes.wizard.Wizard;
import com.nexes.wizard.WizardPanelDescriptor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destinations;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.screen0.Screen0SelectDestinationsDescriptor;
import nl.dorvolio.syrira.pvm.gui.swing.screen1.HtmlMessageWrapper;
import nl.dorvolio.syrira.pvm.gui.swing.screen1.Screen1ChooseFileDescriptor;
import nl.dorvolio.syrira.pvm.gui.swing.screen2.Screen2FileProcessingDescriptor;
import nl.dorvolio.syrira.pvm.gui.swing.screen3.Screen3SummaryDescriptor;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the PVM controller for the Swing GUI.
 */
public class SwingPVMControllerImpl implements DisplayController {
    /**
     * Window icon; the path is turned into a URL by ImageLoader.getImageURL.
     */
    private static final String ICON_LOCATION = "classpath:nl/syrira/gui/swing/images/syriRa-logo-16x16.png";
    private static final Logger LOGGER = LoggerFactory.getLogger(SwingPVMControllerImpl.class);
    private String lookAndFeelClassName;
    private PVMRunnerContextConfigurer contextConfigurer;
    private SummaryService summaryService;
    private ITranslator translator;
    private WizardState wizardState;
    private PvmFileProcessor pvmFileProcessor;
    private ProgressTracker progressTracker;
    private FileSelectionPreProcessor filePreProcessor;
    /**
     * Set from a string by its setter, so only the text "true", in any case, enables it.
     */
    private boolean showShowReportButton;
    private WorkingDirService workingDirService;
    private CertificateValidator certificateValidator;
    private Destinations destinations;
    private PropertiesLoader propertiesLoader;
    private HtmlMessageWrapper htmlMessageWrapper;
    private String cmtDestination;
    private String logoLocation;
    /**
     * Null until launchOnEDT has run; startProcessing and confirmSend both dereference it.
     */
    private Wizard wizard;
    /**
     * When false, confirmSend returns true without showing any dialog.
     */
    private boolean confirmBeforeSend = false;
    private boolean forceViewReport = false;
    private boolean singleDestinationChoice = false;
    private boolean multiFileSelectionEnabled = true;
    private boolean alwaysAutoOpenSettingsForOtisAlert = true;
    private boolean sendEmptyPseudonymsOnlyDefaultAgreement = false;

    /**
     * Stays 0 unless setTooltipDismissDelay is called before launch.
     */
    private int tooltipDismissDelayInMs;
    /**
     * Stored inverted from the abortSending flag given to setAbortSending.
     */
    private boolean sendEnabled = true;

    @Override
    public AppExitCode launch(String filePath, boolean restart) {
        // Returns at once; the wizard is built later on the Event Dispatch Thread, which Swing
        // components require.
        SwingUtilities.invokeLater(() -> launchOnEDT(filePath, restart));

        // On restart the restart code is returned here even though the queued task also ends the
        // process through System.exit; a normal start returns null.
        return restart ? AppExitCode.EXIT_CODE_RESTART : null;
    }

    private boolean initLookAndFeelEnabled() {
        // Lowercasing makes the check case-insensitive: "Mac OS X" becomes "mac os x", which
        // contains "mac", so the look and feel is skipped unless the system property is "true";
        // "Windows 10" always gets it.
        String osName = System.getProperty("os.name").toLowerCase();

        // Look & feel initialization is disabled on Mac unless otherwise requested.
        return !osName.contains("mac") || Boolean.parseBoolean(System.getProperty("pvm.gui.initLookAndFeel.enabled", "false"));
    }

    private void launchOnEDT(String filePath, boolean restart) {
        try {
            if (initLookAndFeelEnabled()) {
                UIManager.setLookAndFeel(lookAndFeelClassName);
            } else {
                LOGGER.warn("Look and feel initialization skipped, override with pvm.gui.initLookAndFeel.enabled=true");
            }
        } catch (Exception e) {
            // Any failure, such as an unknown or null class name, is only logged, and the wizard
            // is still built with the current look and feel.
            LOGGER.warn("Look and feel initialization failed! Cause: {}",e.getMessage());
        }

        // Allow the user to read the tooltip some time
        ToolTipManager.sharedInstance().setDismissDelay(tooltipDismissDelayInMs);

        // On restart only the restart message is shown and the wizard is never created; once the
        // message is closed the program ends with the restart code.
        if (restart) {
            showRestartMessage();
            System.exit(AppExitCode.EXIT_CODE_RESTART.value());
            return;
        }

        // Button labels come from the translator, so translations must be loaded before launch.
        wizard = new Wizard(translator.getText("wizard.back_text"),
                translator.getText("wizard.next_text"),
                translator.getText("wizard.cancel_text"),
                translator.getText("wizard.finish_text"));
        // The wizard reports the cancel code when the user aborts it.
        wizard.setExitCodeOnAbort(getExitCodeOnAbort());

        JFrame frm = wizard.getWizardFrame();

        final String windowTitle = translator.getText("wizard.title");
        frm.setTitle(windowTitle);

        frm.setIconImage(Toolkit.getDefaultToolkit().getImage(ImageLoader.getImageURL(ICON_LOCATION)));

        // Stays null unless destinations.load() returns true, so Screen1 receives null when there
        // is no destination screen before it.
        Object firstPanel = null;
        if (destinations.load()) {
            WizardPanelDescriptor descriptor0 = new Screen0SelectDestinationsDescriptor(translator, destinations, logoLocation, singleDestinationChoice);
            firstPanel = Screen0SelectDestinationsDescriptor.IDENTIFIER;
            wizard.registerWizardPanel(Screen0SelectDestinationsDescriptor.IDENTIFIER, descriptor0);
        }

        WizardPanelDescriptor descriptor1 = new Screen1ChooseFileDescriptor(wizardState, translator, firstPanel,
                filePreProcessor, contextConfigurer, htmlMessageWrapper, certificateValidator, propertiesLoader,
                logoLocation, multiFileSelectionEnabled, alwaysAutoOpenSettingsForOtisAlert);
        wizard.registerWizardPanel(Screen1ChooseFileDescriptor.IDENTIFIER, descriptor1);

        // Without the destination screen, the file chooser becomes the first screen.
        if (firstPanel == null) {
            firstPanel = Screen1ChooseFileDescriptor.IDENTIFIER;
        }
        WizardPanelDescriptor descriptor2 = new Screen2FileProcessingDescriptor(progressTracker,
                pvmFileProcessor, translator, this, logoLocation);
        wizard.registerWizardPanel(Screen2FileProcessingDescriptor.IDENTIFIER, descriptor2);

        WizardPanelDescriptor descriptor3 = new Screen3SummaryDescriptor(translator, wizardState, summaryService,
                showShowReportButton, workingDirService, logoLocation);
        wizard.registerWizardPanel(Screen3SummaryDescriptor.IDENTIFIER, descriptor3);

        // The first panel is set before pack, so the frame is packed with that panel in place and
        // then fixed in size.
        wizard.setCurrentPanel(firstPanel);
        frm.setResizable(false);
        frm.pack();

        // Center the wizard
        frm.setLocationRelativeTo(null);

        wizard.showFrame();
    }

    public void setLookAndFeelClassName(String lookAndFeelClassName) {
        this.lookAndFeelClassName = lookAndFeelClassName;
    }

    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    public void setPvmFileProcessor(PvmFileProcessor pvmFileProcessor) {
        this.pvmFileProcessor = pvmFileProcessor;
    }

    public void setSummaryService(SummaryService summaryService) {
        this.summaryService = summaryService;
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    @Override
    public void setFilePreProcessor(FileSelectionPreProcessor fileSelectionValidator) {
        this.filePreProcessor = fileSelectionValidator;
    }

    @Override
    public void startProcessing(File file) {
        // The file is recorded in the wizard state before it is checked, so a rejected file is
        // still stored.
        wizardState.setSelectedFile(file);
        // Checked like a chosen file first, which also loads the server resources (XML schemas)
        // that the file is checked against.
        String errorKey = filePreProcessor.preProcess(file);
        // A non-null result is a translation key for the rejection reason; the error is shown and
        // the wizard stays on its current panel.
        if (errorKey != null) {
            showGenericError(translator.getText(errorKey), null);
            return;
        }
        // Needs launchOnEDT to have created the wizard already.
        wizard.setCurrentPanel(Screen2FileProcessingDescriptor.IDENTIFIER);
    }

    public void setWizardState(WizardState wizardState) {
        this.wizardState = wizardState;
    }

    @Override
    public void showTechError(String msg, String cause) {
        showErrorDialog("wizard.popup.techerrortitle", "wizard.popup.techerrorheading", msg, cause);
    }

    @Override
    public void showGenericError(String msg, String cause) {
        showErrorDialog("wizard.popup.genericerrortitle", "wizard.popup.genericerrorheading", msg, cause);
    }

    public void showErrorDialog(String titleKey, String messageKey, String msg, String cause) {
        // A null cause and the literal text "null" are both shown as an empty cause line.
        String causeMessage = cause == null || "null".equals(cause) ? "" : cause;

        String displayMessage = translator.getText(messageKey) + "\n" + msg + "\n" + causeMessage;

        // Estimates the wrapped rows of the cause at 60 characters per row, at least 3: a
        // 300-character cause gives 1 + 5 = 6 rows, and a 100-character one gives 2, raised to 3.
        int rowsForMessage = Math.max(1 + causeMessage.length() / 60, 3);
        // Only a cause of 1,200 or more characters goes above 20 rows (1 + 1200/60 = 21). The row
        // count is then capped, and the text is cut by abbreviate to at most 1,200 characters, its
        // own ellipsis included, after which a further "..." is appended.
        if (rowsForMessage > 20) {
            rowsForMessage = 20;
            displayMessage = StringUtils.abbreviate(displayMessage, 1_200) + "...";
        }
        Font font = UIManager.getFont("Label.font");

        // The two extra rows cover the heading and msg lines, and the 60 columns match the divisor
        // used for the row estimate.
        JTextArea ta = new JTextArea(2 + rowsForMessage, 60);
        ta.setText(displayMessage);
        ta.setWrapStyleWord(true);
        ta.setLineWrap(true);
        ta.setCaretPosition(0);
        ta.setEditable(false);
        // Border, opacity, transparent background and label font together make the text area read
        // like a plain label inside the dialog.
        ta.setBorder(null);
        ta.setOpaque(false);
        ta.setBackground(new Color(0, 0, 0, 0));
        ta.setFont(font);

        // With a null parent the dialog is not tied to the wizard frame; it is modal and blocks
        // until dismissed.
        JOptionPane.showMessageDialog(null, ta, translator.getText(titleKey), JOptionPane.ERROR_MESSAGE);
    }

    public void showRestartMessage() {
        String displayMessage = translator.getText("wizard.popup.restartheading") + "\n" + translator.getText("wizard.popup.restartmessage");
        JOptionPane.showMessageDialog(null, displayMessage, translator.getText("wizard.popup.restarttitle"), JOptionPane.WARNING_MESSAGE);
    }

    public void setShowShowReportButton(String showShowReportButton) {
        this.showShowReportButton = "true".equalsIgnoreCase(showShowReportButton);
    }

    public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
        this.contextConfigurer = contextConfigurer;
    }

    @Override
    public void showError(String errorMsg) {
        JOptionPane.showMessageDialog(null, errorMsg, translator.getText("error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Fills placeholders that translated texts can refer to. The total is the sum of both counts,
     * so 7 generated and 3 empty give 10.
     */
    public static void providePlaceholderValues(ITranslator translator, ProcessingResult processingResult) {
        translator.setPlaceholderValue("generatedPseudonymCount", String.valueOf(processingResult.getGeneratedPseudonymCount()));
        translator.setPlaceholderValue("emptyPseudonymCount", String.valueOf(processingResult.getEmptyPseudonymCount()));
        translator.setPlaceholderValue("totalPseudonymCount", String.valueOf(processingResult.getEmptyPseudonymCount() + processingResult.getGeneratedPseudonymCount()));
    }

    @Override
    public boolean confirmSend(ProcessingResult processingResult) {
        // Errors in the result do not stop the send here; the flag is only passed on to the
        // confirmation dialog.
        boolean nonFatalErrors = processingResult.isThereAnyError();

        // Agreement is needed only when nothing was generated but some pseudonyms are empty: 0
        // generated and 5 empty gives true, while 2 generated and 5 empty gives false.
        boolean mustAskUserToAgreeToEmpty = processingResult.getGeneratedPseudonymCount() == 0L && processingResult.getEmptyPseudonymCount() > 0L;

        // Placeholders are set even when no dialog follows, so later translated texts can still
        // use the counts.
        providePlaceholderValues(translator, processingResult);

        if (confirmBeforeSend) {
            // Destinations come from the file processor, and the wizard frame is the dialog's
            // owner.
            ConfirmSendDialog confirmSendDialog = new ConfirmSendDialog(translator, pvmFileProcessor.listDestinations().getDestinations(),
                    cmtDestination,
                    forceViewReport, sendEnabled, sendEmptyPseudonymsOnlyDefaultAgreement,
                    wizard.getWizardFrame());
            // The dialog decides the send outcome and gets the report file from the wizard state.
            return confirmSendDialog.confirm(nonFatalErrors, new File(wizardState.getReportLocation()), mustAskUserToAgreeToEmpty);
        }

        // Without confirmation configured, sending always goes ahead.
        return true;
    }

    @Override
    public AppExitCode getExitCodeOnAbort() {
        // Also passed to the wizard in launchOnEDT as its abort code.
        return AppExitCode.EXIT_CODE_CANCEL;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setCertificateValidator(CertificateValidator certificateValidator) {
        this.certificateValidator = certificateValidator;
    }

    public void setLogoLocation(String logoLocation) {
        this.logoLocation = logoLocation;
    }

    public void setDestinations(Destinations destinations) {
        this.destinations = destinations;
    }

    public void setPropertiesLoader(PropertiesLoader propertiesLoader) {
        this.propertiesLoader = propertiesLoader;
    }

    public void setHtmlMessageWrapper(HtmlMessageWrapper htmlMessageWrapper) {
        this.htmlMessageWrapper = htmlMessageWrapper;
    }

    /**
     * The value is in milliseconds and is applied to the shared ToolTipManager only when
     * launchOnEDT runs.
     */
    public void setTooltipDismissDelay(int tooltipDismissDelayInMs) {
        this.tooltipDismissDelayInMs = tooltipDismissDelayInMs;
    }


    /**
     * If true, display confirmation before sending.
     * @param confirmBeforeSend if true, show confirmation dialog.
     */
    public void setConfirmBeforeSend(boolean confirmBeforeSend) {
        this.confirmBeforeSend = confirmBeforeSend;
    }

    /**
     * Set the CMT destination passed to the confirmation dialog.
     * @param cmtDestination the name of the CMT destination
     */
    public void setCmtDestination(String cmtDestination) {
        this.cmtDestination = cmtDestination;
    }

    /**
     * If true, force viewing the report in the confirmation dialog.
     * @param forceViewReport if true, then always force viewing the report.
     */
    public void setForceViewReport(boolean forceViewReport) {
        this.forceViewReport = forceViewReport;
    }

    /**
     * Read only when the file-choice screen is built, so a change after launch does not affect an
     * existing wizard.
     */
    public void setMultiFileSelectionEnabled(boolean enabled) {
        this.multiFileSelectionEnabled = enabled;
    }

    public void setAlwaysAutoOpenSettingsForOtisAlert(boolean enabled) {
        this.alwaysAutoOpenSettingsForOtisAlert = enabled;
    }

    /**
     * Passed to the destination screen, which is only created when destinations.load() returns
     * true.
     */
    public void setSingleDestinationChoice(boolean singleDestinationChoice) {
        this.singleDestinationChoice = singleDestinationChoice;
    }

    /**
     * Stored inverted: true here means the confirmation dialog gets sendEnabled = false.
     */
    public void setAbortSending(boolean abortSending) {
        this.sendEnabled = !abortSending;
    }

    /**
     * Passed to ConfirmSendDialog as the default agreement for the case where only empty
     * pseudonyms would be sent.
     */
    public void setSendEmptyPseudonymsOnlyDefaultAgreement(boolean sendEmptyPseudonymsOnlyDefaultAgreement) {
        this.sendEmptyPseudonymsOnlyDefaultAgreement = sendEmptyPseudonymsOnlyDefaultAgreement;
    }
}

package nl.dorvolio.syrira.pvm.gui.swing.screen3;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.ValidationResult;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.ScreenPanel;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This panel shows summarized information in one, easy to view screen.
 * <br/>
 * It shows the results of the pre-processing, validation and sending steps,
 * and optionally a button to view the report.
 *
 */
public class Screen3SummaryPanel extends ScreenPanel {

	/**
	 * Serializable support
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logging support
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Screen3SummaryPanel.class);


	/**
	 * State of the wizard
	 */
	private WizardState wizardState;

	/**
	 * Translator, used for various text elements in this component.
	 */
	private ITranslator translator;

	/**
	 * Service for retrieving summaries.
	 */
	private SummaryService summaryService;

	/**
	 * Flag that controls whether or not to show the button (to view the HTML report).
	 */
	private boolean showShowReportButton;

	/**
	 * Reference to show-button instantiated in initialize().
	 */
	private JButton showReportButton;

	/**
	 * Icon for failed steps
	 */
	private Icon failedIcon;

	/**
	 * Icon for successful steps
	 */
	private Icon passedIcon;

	/**
	 * TextArea for the validation step
	 */
	private JTextArea taValidationResult = null;

	/**
	 * Icon for validation step
	 */
	private JLabel lblValidationIcon = null;

	/**
	 * TextArea for the send-step
	 */
	private JTextArea taSendingResult = null;

	/**
	 * Icon for the send-step
	 */
	private JLabel lblSendingIcon = null;

	/**
	 * TextArea for the pre-processing step
	 */
	private JTextArea taPreProcessingResult = null;

	/**
	 * Icon for the pre-processing step
	 */
	private JLabel lblPreProcessingIcon = null;

	/**
	 * Flag that controls the label for the finish-button.
	 */
	private boolean finishedNormally = false;

	/**
	 * Constructor
	 * @param translator
	 */
	public Screen3SummaryPanel(ITranslator translator, WizardState wizardState, SummaryService summaryService, boolean showShowReportButton, String logoLocation) {
		// The fields must be set before initialize, because it reads showShowReportButton and
		// translator.
		super(logoLocation);
		this.translator = translator;
		this.wizardState = wizardState;
		this.summaryService = summaryService;
		this.showShowReportButton = showShowReportButton;
		initialize();
		postInit();
	}

		/**
	 * Accessor for the Text Area that shows the "Sending to SyriRa" text to the user.
	 * @return text area
	 */
	private JTextArea getTaSendingResult() {
		if (taSendingResult == null) {
			taSendingResult = new JTextArea();
			// Placeholder text; updateMessages replaces it with the service's sending result line.
			taSendingResult.setText("The file was sent to SyriRa successfully.");
			taSendingResult.setLineWrap(true);
			taSendingResult.setEditable(false);
			taSendingResult.setRows(3);
			taSendingResult.setFont(new Font("Dialog", Font.PLAIN, 12));
			taSendingResult.setWrapStyleWord(true);
			taSendingResult.setOpaque(false);
		}
		return taSendingResult;
	}

	/**
	 * Accessor for the Text Area that shows various pre-processing messages to the user.
	 * @return text area
	 */
	private JTextArea getTaPreProcessingResult() {
		if (taPreProcessingResult == null) {
			taPreProcessingResult = new JTextArea();
			taPreProcessingResult.setText("");
			taPreProcessingResult.setLineWrap(true);
			taPreProcessingResult.setEditable(false);
			taPreProcessingResult.setRows(1);
			taPreProcessingResult.setFont(new Font("Dialog", Font.PLAIN, 12));
			// Fixed preferred size of 480 x 32 for a single row of text.
			taPreProcessingResult.setPreferredSize(new Dimension(480, 32));
			taPreProcessingResult.setOpaque(false);
		}
		return taPreProcessingResult;
	}

	/**
	 * Accessor for the Text Area that hold the info-line.
	 * @return text area
	 */
	private JTextArea getTaValidationResult() {
		if (taValidationResult == null) {
			taValidationResult = new JTextArea();
			taValidationResult.setEditable(false);
			taValidationResult.setWrapStyleWord(true);
			// Preferred size is 480 x 42. updateMessages clears it when there is no report, so the
			// text can use the space the button leaves.
			taValidationResult.setPreferredSize(new Dimension(480, 42));
			taValidationResult.setRows(4);
			taValidationResult.setLineWrap(true);
			taValidationResult.setFont(new Font("Dialog", Font.PLAIN, 12));
			// Placeholder text; updateMessages replaces it with the validation result line.
			taValidationResult.setText("reportLocation");
			taValidationResult.setOpaque(false);
		}
		return taValidationResult;
	}

	/**
	 * Initialize the component
	 */
	private void initialize() {
		// Create grid bag constraints
		GridBagConstraints gridBagConstraintsPreProcessingText = new GridBagConstraints();
		gridBagConstraintsPreProcessingText.fill = GridBagConstraints.HORIZONTAL;
		// Grid layout: rows 1, 2 and 3 hold pre-processing, validation and sending. Column 0 holds
		// the icon, column 1 the text. The optional button sits in column 2.
		gridBagConstraintsPreProcessingText.gridy = 1;
		gridBagConstraintsPreProcessingText.weightx = 0.0;
		gridBagConstraintsPreProcessingText.weighty = 0.0;
		gridBagConstraintsPreProcessingText.insets = new Insets(10, 10, 0, 0);
		gridBagConstraintsPreProcessingText.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraintsPreProcessingText.gridwidth = 1;
		gridBagConstraintsPreProcessingText.gridx = 1;

		GridBagConstraints gridBagConstraintsPreProcessingIcon = new GridBagConstraints();
		gridBagConstraintsPreProcessingIcon.gridy = 1;
		// The 50 px left inset moves the icon column away from the panel edge. NORTHEAST keeps
		// each icon against its text.
		gridBagConstraintsPreProcessingIcon.insets = new Insets(10, 50, 0, 0);
		gridBagConstraintsPreProcessingIcon.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraintsPreProcessingIcon.gridx = 0;

		lblPreProcessingIcon = new JLabel();
		lblPreProcessingIcon.setText("");
		lblPreProcessingIcon.setVerticalAlignment(SwingConstants.TOP);


		GridBagConstraints gridBagConstraintsValidationText = new GridBagConstraints();
		gridBagConstraintsValidationText.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraintsValidationText.gridy = 2;
		gridBagConstraintsValidationText.weightx = 0.0;
		gridBagConstraintsValidationText.weighty = 0.0;
		gridBagConstraintsValidationText.insets = new Insets(20, 10, 0, 0);
		gridBagConstraintsValidationText.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraintsValidationText.gridwidth = 1;
		gridBagConstraintsValidationText.gridx = 1;

		GridBagConstraints gridBagConstraintsValidationIcon = new GridBagConstraints();
		gridBagConstraintsValidationIcon.gridy = 2;
		gridBagConstraintsValidationIcon.insets = new Insets(20, 50, 0, 0);
		gridBagConstraintsValidationIcon.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraintsValidationIcon.gridx = 0;

		lblValidationIcon = new JLabel();
		lblValidationIcon.setText("");
		lblValidationIcon.setVerticalAlignment(SwingConstants.TOP);

		GridBagConstraints gridBagConstraintsSendingText = new GridBagConstraints();
		gridBagConstraintsSendingText.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraintsSendingText.gridy = 3;
		// Only the sending row has weight, so it takes all the extra space and keeps the rows
		// above it at the top.
		gridBagConstraintsSendingText.weightx = 1;
		gridBagConstraintsSendingText.weighty = 1;
		gridBagConstraintsSendingText.insets = new Insets(20, 10, 0, 0);
		gridBagConstraintsSendingText.anchor = GridBagConstraints.NORTH;
		gridBagConstraintsSendingText.gridx = 1;

		GridBagConstraints gridBagConstraintsSendingIcon = new GridBagConstraints();
		gridBagConstraintsSendingIcon.gridy = 3;
		gridBagConstraintsSendingIcon.insets = new Insets(20, 50, 0, 0);
		gridBagConstraintsSendingIcon.anchor = GridBagConstraints.NORTH;
		gridBagConstraintsSendingIcon.gridx = 0;

		lblSendingIcon = new JLabel();
		lblSendingIcon.setText("");
		lblSendingIcon.setVerticalAlignment(SwingConstants.TOP);

		setSize(panelWidth, panelHeight);
		setLayout(new BorderLayout());

		setPreferredSize(new Dimension(panelWidth, panelHeight));
		add(createHeaderPanel(), BorderLayout.NORTH);

		JPanel jPanelInner = new JPanel();
		jPanelInner.setLayout(new GridBagLayout());
		jPanelInner.add(lblPreProcessingIcon, gridBagConstraintsPreProcessingIcon);
		jPanelInner.add(lblValidationIcon, gridBagConstraintsValidationIcon);
		jPanelInner.add(lblSendingIcon, gridBagConstraintsSendingIcon);
		jPanelInner.add(getTaPreProcessingResult(), gridBagConstraintsPreProcessingText);
		jPanelInner.add(getTaValidationResult(), gridBagConstraintsValidationText);
		jPanelInner.add(getTaSendingResult(), gridBagConstraintsSendingText);

		add(jPanelInner, BorderLayout.CENTER);

		addDebugBorders();

		// Without this flag showReportButton stays null. setShowReportTooltipText and
		// updateMessages check for that.
		if (showShowReportButton) {
			showReportButton = new JButton();
			showReportButton.setText(translator.getText("wizard.screen3.showreport"));
			showReportButton.setSize(200,20);
			// The button starts disabled. It is enabled, and added to the layout, only when the
			// desktop supports browsing. Otherwise it is created but never shown.
			showReportButton.setEnabled(false);
			// Check the Desktop browse support
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					LOGGER.debug("Browse action is supported.");
					showReportButton.addActionListener(this::onLaunchBrowser);
					showReportButton.setEnabled(true);

					GridBagConstraints gridBagConstraintsShowReportButton = new GridBagConstraints();
					// Placed in row 2, to the right of the validation result.
					gridBagConstraintsShowReportButton.gridy = 2;
					gridBagConstraintsShowReportButton.weightx = 0;
					gridBagConstraintsShowReportButton.weighty = 0;
					gridBagConstraintsShowReportButton.insets = new Insets(30, 10, 0, 40);
					gridBagConstraintsShowReportButton.anchor = GridBagConstraints.SOUTHEAST;
					gridBagConstraintsShowReportButton.gridx = 2;
					jPanelInner.add(showReportButton, gridBagConstraintsShowReportButton);
				}
			}
			if (!showReportButton.isEnabled()) {
				LOGGER.info("reportButton is not enabled");
			}
		}
	}

	/**
	 * Attempt to launch a browser.
	 * @param event
	 */
	private void onLaunchBrowser(ActionEvent event) {
		// The report location is read at click time, so it reflects the state when the button is
		// pressed.
		launchFile(wizardState.getReportLocation());
	}

	/**
	 * Launch browser from button.
	 * @param filePath file reference
	 */
	private void launchFile(String filePath) {
		// A null, empty or blank path does nothing.
		if (filePath == null || filePath.trim().length() == 0) {
			return;
		}

		if (!Desktop.isDesktopSupported()) {
			return;
		}
		Desktop dt = Desktop.getDesktop();
		try {
			// If conversion fails, getFileURI returns null and browse throws. The catch below logs
			// that case too.
			dt.browse(getFileURI(filePath));
		} catch (Exception ex) {
			LOGGER.error("Could not launch file: {}", filePath, ex);
		}
	}


	/**
	 * Converts a file path or URL to a URI. Paths starting with "http" or a backslash
	 * are converted as URL, with spaces escaped as %20; other paths as a local file.
	 * @param filePath
	 * @return the URI, or null when the conversion failed
	 */
	private URI getFileURI(String filePath) {
		URI uri = null;
		String resultURI = filePath.trim();
		// indexOf(...) == 0 means "starts with", so "http" also covers "https". Both URLs and
		// backslash paths take the URL route.
		if(resultURI.indexOf("http") == 0 || resultURI.indexOf("\\") == 0) {
			// Example: \\srv\dir\my report.html becomes file:\\srv\dir\my%20report.html.
			if(resultURI.indexOf("\\") == 0) {
				// Paths starting with a backslash are treated as network paths
				resultURI = "file:" + resultURI;
			}
			try {
				// Only spaces are escaped; all other characters must already be valid in a URL.
				// Example: "my report.html" becomes "my%20report.html".
				resultURI = resultURI.replaceAll(" ", "%20");
				URL url = new URL(resultURI);
				uri = url.toURI();
			} catch (MalformedURLException | URISyntaxException e) {
				LOGGER.error("Conversion to URI failed {}: {}", e.getClass().getSimpleName(), e.getMessage());
			}
		} else {
			// Any other path is treated as a local file. File.toURI resolves a relative path
			// against the current working directory.
			File file = new File(resultURI);
			uri = file.toURI();
		}
		return uri;
	}

	/**
	 * Apply extra initialization.
	 */
	private void postInit() {
		String indent = "  ";

		taTitle.setText(indent + translator.getText("wizard.screen3.title"));
		taSubtitle.setText(indent + indent + translator.getText("wizard.screen3.subtitle"));
	}

	/**
	 * Update the values that are shown on this screen.
	 */
	public void updateMessages() {
		// The icons must be loaded before the update methods below assign them.
		failedIcon = ImageLoader.getImageFromDefaultPackage("icon_failed.png");
		passedIcon = ImageLoader.getImageFromDefaultPackage("icon_success.png");

		// Only a null location hides the button and frees its space; an empty string does not.
		// Clearing the preferred size lets the layout size the text from its content, and validate
		// applies that at once.
		if (wizardState.getReportLocation() == null) {
			// Without a report there is nothing to show, so hide the button.
			if (showReportButton != null) {
				showReportButton.setVisible(false);
			}
			// But take up as much space as possible.
			taValidationResult.setPreferredSize(null);
			// Do a layout
			taValidationResult.getParent().validate();
		}

		// The validation update also sets the button's tooltip, which only matters while the
		// button exists.
		updateValidationResult();
		updateSendingResult();
		updatePreProcessingResult();
	}

	/**
	 * Update the text and icon of the sending step.
	 */
	private void updateSendingResult() {
		// Call to service for this
		taSendingResult.setText(summaryService.getSendingResultLine(wizardState));
		// Only result 1 counts as success and sets finishedNormally. Every other value shows the
		// failed icon.
		switch (wizardState.getSendingResult()) {
		case SendingResult.ENTRY_NOERRORS:
			lblSendingIcon.setIcon(passedIcon);
			finishedNormally = true;
			break;
		case SendingResult.ENTRY_PROBLEMSSENDING:
			lblSendingIcon.setIcon(failedIcon);
			break;
		case SendingResult.ENTRY_FATALERRORS:
			lblSendingIcon.setIcon(failedIcon);
			break;
		case SendingResult.ENTRY_TECHNICALPROBLEM:
			lblSendingIcon.setIcon(failedIcon);
			break;
		case SendingResult.ENTRY_NOT_SENT:
			lblSendingIcon.setIcon(failedIcon);
			break;
		default:
			lblSendingIcon.setIcon(failedIcon);
		}
	}

	/**
	 * Update the text and icon of the validation step.
	 * Validation also decides about the tooltip of the "view report" button.
	 */
	private void updateValidationResult() {
		taValidationResult.setText(summaryService.getValidationResultLine(wizardState));

		String showReportButtonTooltipText = null;
		String showReportButtonTooltipTextForFatal = null;
		String tooltipKey = "wizard.screen3.showreport.tooltip";
		String fatalTooltipKey = "wizard.screen3.showreport.tooltip.fatal";

		// Without a translation for the tooltip key, both texts stay null and the button gets no
		// tooltip. The fatal text falls back to the normal tooltip text.
		if (translator != null && translator.isTranslationAvailable(tooltipKey) ) {
			showReportButtonTooltipText = translator.getText(tooltipKey);
			showReportButtonTooltipTextForFatal = translator.getTextOrDefault(fatalTooltipKey, showReportButtonTooltipText);
		}

		// Results 1 and 2 show the passed icon. Result 3 shows failed with the fatal tooltip.
		// Every other value shows failed with the normal tooltip.
		switch (wizardState.getValidationResult()) {
		case ValidationResult.ENTRY_NOERRORS:
			lblValidationIcon.setIcon(passedIcon);
			setShowReportTooltipText(showReportButtonTooltipText);
			break;

		case ValidationResult.ENTRY_NONFATALERRORS:
			lblValidationIcon.setIcon(passedIcon);
			setShowReportTooltipText(showReportButtonTooltipText);
			break;

		case ValidationResult.ENTRY_FATALERRORS:
			lblValidationIcon.setIcon(failedIcon);
			setShowReportTooltipText(showReportButtonTooltipTextForFatal);
			break;

		case ValidationResult.ENTRY_TECHNICALPROBLEM:
			lblValidationIcon.setIcon(failedIcon);
			setShowReportTooltipText(showReportButtonTooltipText);
			break;

		case ValidationResult.ENTRY_NOT_PROCESSED:
			lblValidationIcon.setIcon(failedIcon);
			setShowReportTooltipText(showReportButtonTooltipText);
			break;

		default:
			lblValidationIcon.setIcon(failedIcon);
			setShowReportTooltipText(showReportButtonTooltipText);
		}
	}

	/**
	 * Set the tooltip of the "view report" button
	 * @param tooltipText text
	 */
	private void setShowReportTooltipText(String tooltipText) {
		if (showReportButton != null) {
			showReportButton.setToolTipText(tooltipText);
		}
	}
	
	/**
	 * Show information about pre-processing, or hide it when there is no message.
	 */
	private void updatePreProcessingResult() {
		String processingKey = wizardState.getPreProcessingMessageKey();
		// A null key hides both the text and the icon of the pre-processing row.
		if (processingKey == null) {
			taPreProcessingResult.setVisible(false);
			lblPreProcessingIcon.setVisible(false);
		} else {
			String processingText = translator.getText(processingKey);
			taPreProcessingResult.setText(processingText);
			// The icon depends only on the success flag, not on which message key is set.
			if(wizardState.isPreProcessingSuccess()) {
				lblPreProcessingIcon.setIcon(passedIcon);
			} else {
				lblPreProcessingIcon.setIcon(failedIcon);
			}
		}
	}

	/**
	 * Accessor for the flag that controls the label for the finish-button.
	 * @return finishNormally
	 */
	public boolean isFinishNormally() {
		// Read by the descriptor to decide on the abort text. The value is meaningful only after
		// updateMessages has run.
		return finishedNormally;
	}

	
}

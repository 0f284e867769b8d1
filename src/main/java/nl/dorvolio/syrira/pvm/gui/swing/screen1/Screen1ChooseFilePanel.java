/*
 * Builds the first wizard screen, where the user picks one input file or, when enabled, several
 * files and directories, and shows a certificate warning below the picker. The constructor lays
 * out the components, fills in translated texts and then registers for property changes. The
 * certificate is checked from the user properties on a SwingWorker, and the result sets the
 * warning pane, a hyperlink listener shared through a field, and whether Browse is enabled. A
 * chosen path goes into the read-only text field, whose caret listener validates the file and
 * enables Next through the descriptor, which must be set with setDescriptor before any file is
 * picked. The settings dialog is created on first use, reused, and thrown away when new properties
 * arrive; hiding it runs the certificate check again.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen1;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.PropertiesChangedListener;
import nl.dorvolio.syrira.pvm.gui.ListFile;
import nl.dorvolio.syrira.pvm.gui.swing.ScreenPanel;
import nl.dorvolio.syrira.pvm.gui.swing.settings.SettingsDialog;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.impl.DefaultFileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.images.ImageLoader;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;

/**
 * Technical description: This class extends the ScreenPanel class. It is a helper class to create the first panel.
 **/

public class Screen1ChooseFilePanel extends ScreenPanel implements PropertiesChangedListener {

	private static final long serialVersionUID = 1L;
	/**
	 * One INDENT goes before the title and two go before the subtitle.
	 */
	private static final String INDENT = "  ";
	/**
	 * Always runs before the optional injected preprocessor; a non-null result is a message key
	 * that rejects the file.
	 */
	private final DefaultFileSelectionPreProcessor defaultFileSelectionPreProcessor;
	private ITranslator translator;
	/**
	 * Stored padded with spaces so the file filter matches whole tokens: "pdf xml" becomes " pdf
	 * xml ", so "a.xml" gives " xml " and matches, while "a.ml" gives " ml " and does not.
	 */
	private String extension;
	private boolean multiSelectionEnabled = true;
	private FileSelectionPreProcessor fileSelectionPreProcessor;
	private PVMRunnerContextConfigurer contextConfigurer;
	private HtmlMessageWrapper htmlMessageWrapper;
	/**
	 * The label is created in initialize; the text field and both buttons are created on first
	 * call of their getters, and btnSettings stays null when the settings button is not shown.
	 */
	private JLabel lblFilename = null;
	private JTextField tfFilename = null;
	private JButton btnBrowse = null;
	private JButton btnSettings = null;
	private Screen1ChooseFileDescriptor descriptor;
	private CertificateValidator certificateValidator;
	private Properties userProperties;
	private JEditorPane certValidityMessagePane;
	/**
	 * Set by createCertificateLinkHtml when a clickable link is built and cleared when there is no
	 * message or no URL; the worker's done step moves it onto the message pane.
	 */
	private javax.swing.event.HyperlinkListener hyperlinkListener;
	private JLabel certValidityWarningIcon;
	private PropertiesLoader propertiesLoader;
	JPanel certValidityPanel;
	private SettingsDialog settingsDialog;
	/**
	 * Only the first settings click checks for pending certificate changes to preselect a tab;
	 * later clicks open the dialog without a preselected tab.
	 */
	private boolean evaluatePendingCertificates = true;
	private boolean alwaysAutoOpenSettingsForOtisAlert = true;
	/**
	 * Index 0 is replaced with the label's own foreground in initialize; index 1 marks a rejected
	 * file.
	 */
	private final Color[] highlights = new Color[] {Color.BLACK, Color.RED};

	@SuppressWarnings("unqualified-field-access")
	public Screen1ChooseFilePanel(ITranslator translator, String extension, FileSelectionPreProcessor fileSelectionPreProcessor,
			PVMRunnerContextConfigurer contextConfigurer,
			HtmlMessageWrapper htmlMessageWrapper,
			CertificateValidator certificateValidator,
			PropertiesLoader propertiesLoader,
			String logoLocation,
			boolean multiFileSelectionEnabled) {
		super(logoLocation);
		this.translator = translator;
		// Padding the list with spaces makes the first and last extension matchable as
		// space-delimited tokens.
		this.extension = ' ' + extension + ' ';
		this.multiSelectionEnabled = multiFileSelectionEnabled;
		this.fileSelectionPreProcessor = fileSelectionPreProcessor;
		this.contextConfigurer = contextConfigurer;
		this.htmlMessageWrapper = htmlMessageWrapper;
		this.certificateValidator = certificateValidator;
		this.propertiesLoader = propertiesLoader;
		// A snapshot that notifyNewProperties replaces when the configuration changes.
		this.userProperties = propertiesLoader.getUserProperties();
		this.settingsDialog = null;
		defaultFileSelectionPreProcessor = new DefaultFileSelectionPreProcessor();

		// Order matters: postInit sets texts on components that initialize creates, and the
		// listener is bound last so a property notification cannot reach the message pane before
		// it exists.
		initialize();
		postInit();
		contextConfigurer.bindPropertyChangeListener(this);
	}

	/**
	 * This method initializes this.
	 */
	private void initialize() {
		lblFilename = new JLabel();
		lblFilename.setText("File name");
		// Captured before any highlighting so resetHighlight can restore the look-and-feel colour.
		highlights[0] = lblFilename.getForeground();

		JPanel headerPanel = createHeaderPanel();

		BorderLayout bl = new BorderLayout();
		setLayout(bl);
		setSize(panelWidth, panelHeight);
		setPreferredSize(new Dimension(panelWidth, panelHeight));
		add(headerPanel, java.awt.BorderLayout.NORTH);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridBagLayout());

		// Row 3 holds the label in column 1, the field in column 2 (the only cell with weightx, so
		// it takes the spare width) and Browse in column 3; row 4 column 3 holds the optional
		// settings button.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.insets = new java.awt.Insets(20, 10, 0, 0);
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTH;
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.gridy = 3;
		gridBagConstraints2.gridx = 2;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.weighty = 0.0;
		gridBagConstraints2.insets = new java.awt.Insets(20, 10, 0, 0);
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridy = 3;
		gridBagConstraints3.gridx = 3;
		gridBagConstraints3.insets = new java.awt.Insets(20, 10, 0, 20);
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTH;

		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridy = 4;
		gridBagConstraints4.gridx = 3;
		gridBagConstraints4.insets = new java.awt.Insets(20, 10, 0, 20);
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.NORTH;

		centerPanel.add(lblFilename, gridBagConstraints1);
		centerPanel.add(getTfFilename(), gridBagConstraints2);


		centerPanel.add(getBtnBrowse(), gridBagConstraints3);

		if (contextConfigurer.isShowSettingsButton()) {
			centerPanel.add(getBtnSettings(), gridBagConstraints4);
		}
		JPanel auxPanel = new JPanel();
		BoxLayout boxies = new BoxLayout(auxPanel, BoxLayout.Y_AXIS);
		auxPanel.setLayout(boxies);
		// The glue above the centre panel pushes the picker row downward within the centre area.
		auxPanel.add(Box.createVerticalGlue());
		auxPanel.add(centerPanel);

		initializeCertValidityMessagePane();
		certValidityWarningIcon = new JLabel(ImageLoader.getImageFromDefaultPackage("icon_warning.png"));
		certValidityWarningIcon.setVisible(false);
		// Deferred so the check starts after construction; the worker then does the validation off
		// the event thread.
		SwingUtilities.invokeLater(this::checkCertificateAndUpdateMessagePane);

		add(auxPanel, java.awt.BorderLayout.CENTER);
		FlowLayout flx = new FlowLayout(FlowLayout.LEFT);
		certValidityPanel = new JPanel(flx);
		flx.setHgap(10);
		certValidityPanel.add(certValidityWarningIcon);
		certValidityPanel.add(certValidityMessagePane);
		add(certValidityPanel, java.awt.BorderLayout.SOUTH);
	}

	private void initializeCertValidityMessagePane() {
		certValidityMessagePane = new JEditorPane();
		certValidityMessagePane.setEditable(false);
		certValidityMessagePane.setOpaque(false);
		// The red border is fully opaque only when the system property pvm.gui.screen1.debug is
		// "true"; otherwise its alpha is 0 and it is invisible.
		certValidityMessagePane.setBorder(
			BorderFactory.createLineBorder(
					new Color(255, 0, 0, Boolean.parseBoolean(System.getProperty("pvm.gui.screen1.debug", "false")) ? 255 : 0)));
		// listen to resize changes
		certValidityMessagePane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				logger.debug("seeing event {}", e);
				ValidationDescription description = getCertificateFileMessage();
				if (description != null) {
					raiseSettingsTabForThisAlert(description, (JFrame) SwingUtilities.getRoot((Component) e.getSource()));
				}
			}
		});
		certValidityMessagePane.setContentType("text/html");
		Font font = UIManager.getFont("Label.font");
		// The body rule makes the HTML use the label font and size; span text is blue, which is
		// how anchor text without a working link is shown.
		String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }"
				+ " span {"
				+ "color: blue; }";

		StyleSheet styleSheet = ((HTMLDocument) certValidityMessagePane.getDocument()).getStyleSheet();
		styleSheet.addRule(bodyRule);
	}

	private void raiseSettingsTabForThisAlert(ValidationDescription description, JFrame root) {
        // Maps the error key to a settings tab: "certificate.not.configured" always opens the
        // new-certificate tab, pending changes open the trusted-certificates tab only when fatal
        // or when the auto-open flag is set, and any other key does nothing.
        switch (description.getErrorMsg()) {
            case "certificate.not.configured":
                settings(root, "settingsdialog.tab.newcertificate");
                break;
            case "certificate.OTIS.pendingChanges":
                if (description.isFatal() || alwaysAutoOpenSettingsForOtisAlert) {
                    settings(root, "settingsdialog.tab.trustedCertificates");
                }
                break;
            default:break;
        }
	}

	private void checkCertificateAndUpdateMessagePane() {
		// doInBackground runs on a worker thread and done runs on the event dispatch thread, where
		// the pane is updated.
		SwingWorker w = new SwingWorker<Void, Void>() {

			private String certValidationMessage;

			// Captured when the worker is built, before checkCertificate may replace the field, so
			// done can tell whether the listener changed. For example, old L1 and new L2: L1 is
			// removed and L2 added; if the field became null, L1 is only removed; if it is
			// unchanged, the registered listener stays.
			private final javax.swing.event.HyperlinkListener previousHyperLinkListener = hyperlinkListener;

			@Override
			protected Void doInBackground() {
				// Validation, URL detection and translation all happen here, off the event thread.
				certValidationMessage = checkCertificate();
				return null;
			}

			@Override
			protected void done() {
				removePreviousHyperlinkListener();
				addNewHyperlinkListener();
				if (certValidationMessage != null) {
					certValidityMessagePane.setText(certValidationMessage);
					certValidityMessagePane.setVisible(true);
					certValidityWarningIcon.setVisible(true);
					logger.debug("Showing certValidityMessagePane: {}, hyperlink(pane/panel): {}/{}",
							certValidationMessage, certValidityMessagePane.getHyperlinkListeners().length, (hyperlinkListener == null ? 0 : 1));
				} else {
					// With no message, both the icon and the pane are hidden.
					certValidityWarningIcon.setVisible(false);
					certValidityMessagePane.setVisible(false);
					logger.debug("Hiding certValidityMessagePane, {}/{}", certValidityMessagePane.getHyperlinkListeners().length, (hyperlinkListener == null ? 0 : 1));
				}
			}

			void addNewHyperlinkListener() {
				if (hyperlinkListener != null) {
					if (previousHyperLinkListener != hyperlinkListener) {
						certValidityMessagePane.addHyperlinkListener(hyperlinkListener);
					}
				}
			}

			void removePreviousHyperlinkListener() {
				if (previousHyperLinkListener != null) {
					if (previousHyperLinkListener != hyperlinkListener) {
						certValidityMessagePane.removeHyperlinkListener(previousHyperLinkListener);
					}
				}
			}
		};
		w.execute();
	}

	/**
	 * Returns null when the validator reports nothing; otherwise the message text is the
	 * translation of the error key (or the key itself), the anchor text is the translation of the
	 * key plus ".anchor" (or the generic anchor text), and the link target comes from the
	 * additional source reference.
	 */
	private String checkCertificate() {
		ValidationDescription validationDescription = getCertificateFileMessage();
		if (validationDescription != null) {
			logger.debug("Certificate check resulted in {}", validationDescription);
			// detect hyperlink
			String url = detectUrl(validationDescription.getAdditionalSourceRef());
			String html = translator.getTextOrDefault(validationDescription.getErrorMsg(), validationDescription.getErrorMsg());
			String anchor = translator.getTextOrDefault(Translator.keyFromKeySpec(validationDescription.getErrorMsg()) + ".anchor"
					, translator.getText("wizard.screen1.genericAnchor"));
			return getMessageAsHTML(html, anchor, url);
		} else {
			// Cleared so the worker's done step removes any listener left from an earlier message.
			hyperlinkListener = null;
			logger.debug("Certificate check null result");
			return null;
		}
	}

	private String detectUrl(String s) {
		if (!StringUtils.isBlank(s) &&
			(s.startsWith("http://") || s.startsWith("https://") || s.startsWith("mailto:"))) {
			return s;
		} else if (!StringUtils.isBlank(s) && translator != null && translator.isTranslationAvailable(s)) {
			return detectUrl(translator.getText(s));
		} else {
			return null;
		}
	}

	/**
	 * Reads the certificate path and password from pvg.p12file and pvg.p12password. As a side
	 * effect, Browse is disabled when the result is fatal and enabled when there is no result; on
	 * an exception the error is logged, null is returned and Browse keeps its state.
	 */
	private ValidationDescription getCertificateFileMessage() {
		try {
			String path = userProperties.getProperty("pvg.p12file");
			String password = userProperties.getProperty("pvg.p12password");
			ValidationDescription validity = certificateValidator.validate(path, password);
			if (validity != null) {
				btnBrowse.setEnabled(!validity.isFatal());
				return validity;
			} else {
				btnBrowse.setEnabled(true);
			}

		} catch (Exception e) {
            logger.error("Could not validate certificate. " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Wrap the certificate messages into a HTML string.
	 */
	private String getMessageAsHTML(String html, String anchor, String url) {
		String linkMessage = null;
		if (url != null) {
			linkMessage = createCertificateLinkHtml(anchor, url);
		} else {
			// No URL means no clickable link, so the listener is cleared and the wrapper gets a
			// null link part.
			hyperlinkListener = null;
		}
		return htmlMessageWrapper.createHtmlWarningMessage(html, linkMessage);
	}

	/**
	 * Returns an anchor tag and sets hyperlinkListener only when the desktop supports the matching
	 * action; in every other case, including a bad URI, it returns the anchor text in a span,
	 * which the stylesheet colours blue.
	 */
	private String createCertificateLinkHtml(String linkAnchor, String linkURI) {
		try {
			URI uri = new URI(linkURI);

			Desktop.Action action;
			boolean canPerformAction = false;
			if (linkURI.trim().toLowerCase().startsWith("http")) {
				action = Desktop.Action.BROWSE;
				canPerformAction = testCanPerformAction(action);
			} else if (linkURI.trim().toLowerCase().startsWith("mailto")) {
				action = Desktop.Action.MAIL;
				canPerformAction = testCanPerformAction(action);
			} else {
				// Caught by the general handler below, so an unknown scheme ends in the plain
				// span.
				throw new IllegalStateException("Unknown link URI type, expected one of: \"http\" or \"mailto\", but got:\"" + linkURI);
			}

			if (canPerformAction) {
				Desktop desktop = Desktop.getDesktop();
				hyperlinkListener = getHyperLinkListener(desktop, uri, action);
				return " <a href=\"" + linkURI + "\">" + linkAnchor + "</a>";
			} else {
				logger.info("Desktop action {} not supported.", action);
			}

		} catch (URISyntaxException e1) {
			logger.error("Unable to create uri from: {}{}", linkURI, e1.getMessage(), e1);
		} catch (Exception e ) {
			logger.error("Unexpected exception: {}", e.getMessage(), e);
		}
		return " <span>" + linkAnchor + "</span>";
	}

	/**
	 * Desktop.getDesktop throws when no desktop is available, such as in a headless environment,
	 * and that case is reported as not supported.
	 */
	private boolean testCanPerformAction(Desktop.Action action) {
		try {
			Desktop desktop = Desktop.getDesktop();
			return desktop.isSupported(action );
		} catch (Exception desktopNotSupported) {// UnsupportedOperationException, HeadLessException
			logger.error(desktopNotSupported.getMessage(), desktopNotSupported);
			return false;
		}
	}


	private HyperlinkListener getHyperLinkListener(Desktop desktop, URI uri, Desktop.Action action) {

		// Keeps the desktop, URI and action it was built with; only ACTIVATED events, such as a
		// click on the link, act, while entered and exited events are ignored.
		class InnerHyperLinkListener implements HyperlinkListener {
			private final Desktop desktop;
			private final URI uri;
			private final Desktop.Action action;

			private InnerHyperLinkListener(Desktop desktop, URI uri, Desktop.Action action) {
				this.desktop = desktop;
				this.uri = uri;
				this.action = action;
			}

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
					try {
						if (Desktop.Action.BROWSE.equals(action)) {
							desktop.browse(uri);
						} else if (Desktop.Action.MAIL.equals(action)) {
							desktop.mail(uri);
						}
					} catch (Exception e1) {
						logger.error("Unable to go to: " + uri.toString() + ". " + e1.getMessage(), e1);
					}
				}
			}
		}

		return new InnerHyperLinkListener(desktop, uri, action);
	}


	/**
	 * Replaces the placeholder label and button texts set during initialize with translated ones.
	 */
	private void postInit() {
		lblFilename.setText(translator.getText("wizard.screen1.filename") + ": ");
		btnBrowse.setText(translator.getText("wizard.screen1.browse"));
		taTitle.setText(INDENT + translator.getText("wizard.screen1.title"));
		setMessage("wizard.screen1.subtitle");
		setDefaultMessage();
	}

	private void setDefaultMessage() {
		setMessage("wizard.screen1.subtitle");
	}

	/**
	 * Shows the translation of the given key as the subtitle, indented twice.
	 */
	private void setMessage(String messageKey) {
		taSubtitle.setText(INDENT + INDENT + translator.getText(messageKey));
	}


	/**
	 * This method initializes tfFilename
	 *
	 */
	private JTextField getTfFilename() {
		// Not editable, so its text changes only through browse; each caret event runs
		// validateNext, which keeps the descriptor and the Next button in step with the shown
		// path.
		if (tfFilename == null) {
			tfFilename = new JTextField();
			tfFilename.setColumns(60);
			tfFilename.setEditable(false);
			tfFilename.addCaretListener(e -> validateNext());
		}
		return tfFilename;
	}

	/**
	 * This method initializes btnBrowse
	 *
	 */
	private JButton getBtnBrowse() {
		if (btnBrowse == null) {
			btnBrowse = new JButton();
			btnBrowse.setText("Browse");
			// The same 105 by 20 preferred size is used for the settings button so both buttons
			// line up in column 3.
			btnBrowse.setPreferredSize(new Dimension(105, 20));
			btnBrowse.addActionListener( e -> browse());
		}
		return btnBrowse;
	}

	/**
	 * Returns null on cancel or empty selection and a single selected file as it is; several
	 * selections are written into a ListFile in the user's home directory and that list file is
	 * returned. For example, three chosen files give one list file; if writing it throws
	 * IOException, the error is logged and null is returned.
	 */
	private File reduceSelectionToOneFile(JFileChooser fileChooser) {
		File selFile = null;
		File[] files = fileChooser.getSelectedFiles();
		// With multi-selection off, the chooser reports its pick through getSelectedFile, so it is
		// wrapped into a one-element array.
		if (! fileChooser.isMultiSelectionEnabled() && fileChooser.getSelectedFile() != null) {
			files = new File[] {fileChooser.getSelectedFile()};
		}
		if (files != null && files.length != 0) {
			if (files.length == 1) {
				selFile = files[0];
			} else {
				try {
					ListFile listFile = new ListFile(directoryForListFiles(), files);
					selFile = listFile.getListFile();
				} catch (IOException e) {
					logger.info("Creating list file failed: {}", e.getMessage());
				}
			}
		} else {
			return null;// cancel
		}
		return selFile;
	}

	private File directoryForListFiles() {
		return new File(System.getProperty("user.home"));
	}

	private JFileChooser enableMultiSelection(JFileChooser fileChooser) {
		// Directories become selectable as well as files.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);// Allows file-selection and directory-selection.
		fileChooser.setMultiSelectionEnabled(true);// Enables multiple-selection.
		return fileChooser;
	}

	private void browse() {

		// Opens in the directory remembered by the descriptor, so the descriptor must be set
		// before the first click.
		JFileChooser fileChooser = new JFileChooser(new File(descriptor.getFileChooserDir()));
		javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter() {

			@Override
			public boolean accept(File f) {
				// Takes the text after the last dot, pads it with spaces and compares it
				// case-insensitively against the padded extension list; directories always pass so
				// the user can navigate.
				String ext = ' ' + StringUtils.substringAfterLast(f.getName(), ".") + ' ';
				return f.isDirectory()
						|| extension.toLowerCase().contains(ext.toLowerCase());
			}

			@Override
			public String getDescription() {
				return translator.getText("wizard.screen1.file-type");
			}
		};
		fileChooser.setFileFilter(filter);

		if (multiSelectionEnabled) {
			enableMultiSelection(fileChooser);
		}

		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selFile = reduceSelectionToOneFile(fileChooser);
			if (selFile != null) {
				// The parent directory of the chosen file, or of the list file, becomes the start
				// directory for the next browse.
				descriptor.setFileChooserDir(selFile.getParentFile().getAbsolutePath());

				// The application properties are saved only when the count decoded from the file
				// name is below 2.
				int countListFile = ListFile.decodeCountFromFilename(selFile.getName());
				// only save careful
				if (countListFile < 2) {
					descriptor.saveApplicationProperties();
				}
				resetHighlight();
				// Setting the text fires the caret listener, which runs validateNext on the new
				// path.
				tfFilename.setText(selFile.getAbsolutePath());
			}
		}
	}

	/**
	 * This method is automatically called if the text-value of the file name field changes. First
	 * a test on correct file settings is performed. If that is ok the selected file is passed to the
	 * descriptor and the Next button is enabled. If the check was not positive then the Next button's state is
	 * set to disabled and the selected file value is set to null in the descriptor.
	 *
	 */
	private void validateNext()	{
		// An empty field gives a path that does not exist, so canGoNext stays false and the
		// descriptor gets null.
		File file = new File(tfFilename.getText());
		boolean fileReadable = file.exists() && file.canRead();
		boolean canGoNext = false;
		if (fileReadable) {
			canGoNext = validateSelectedFile(file);
		}

		// The descriptor only ever holds a file that passed every check, and the Next button
		// mirrors that.
		descriptor.setSelectedFile(canGoNext ? file : null);
		descriptor.getWizard().setNextFinishButtonEnabled(canGoNext);
		// Highlighting on failure is done inside validateSelectedFile; a missing or unreadable
		// file neither highlights nor resets the label.
		if (canGoNext) {
			resetHighlight();
		}
	}

	// returns true if the file is valid
	private boolean validateSelectedFile(File file) {

		// Make sure that the selected file still meets the conditions
		String fileIsEmptyDirectoryErrorMessage = defaultFileSelectionPreProcessor.preProcess(file);
		if (fileIsEmptyDirectoryErrorMessage != null) {
			setMessage(fileIsEmptyDirectoryErrorMessage);
			highlightFilenameLabel(fileIsEmptyDirectoryErrorMessage);
			return false;
		}

		// Without an injected preprocessor, passing the default check is enough.
		if (fileSelectionPreProcessor == null) {
			setDefaultMessage();
			return true;
		}
		String fileValidationErrorMessageKey = fileSelectionPreProcessor.preProcess(file);
		if (fileValidationErrorMessageKey == null) {
			// now the file validation is ok
			setDefaultMessage();
			return true;
		} else {
			setMessage(fileValidationErrorMessageKey);
			highlightFilenameLabel(fileValidationErrorMessageKey);
			return false;
		}
	}

	/**
	 * Marks the label with the error colour; the tooltip is the translated key or an English
	 * fallback.
	 */
	void highlightFilenameLabel(String key) {
		lblFilename.setForeground(highlights[1]);
		lblFilename.setToolTipText(translator.getTextOrDefault(key, "File error, see top of window for more information"));
	}

	void resetHighlight() {
		lblFilename.setForeground(highlights[0]);
		lblFilename.setToolTipText(null);
	}

	/**
	 * This method initializes btnSettings
	 *
	 */
	private JButton getBtnSettings() {
		if (btnSettings == null)	{
			btnSettings = new JButton();
			btnSettings.setText(translator.getText("wizard.screen1.settings"));
			btnSettings.setPreferredSize(new Dimension(105, 20));
			btnSettings.addActionListener(this::btnSettingsAction);
		}
		return btnSettings;
	}

	/**
	 * Only on the first click are pending certificate changes checked to preselect the
	 * trusted-certificates tab; the flag is cleared before the check, so it is not repeated even
	 * when the check finds nothing.
	 */
	private void btnSettingsAction(ActionEvent e) {
		String selectTabTitleKey = null;
		if (evaluatePendingCertificates) {
			// check if not already attempted to validate something
			evaluatePendingCertificates = false;
			ValidationDescription description = getCertificateFileMessage();
			if (description != null && "certificate.OTIS.pendingChanges".equals(description.getErrorMsg())) {
				selectTabTitleKey = "settingsdialog.tab.trustedCertificates";
			}
		}
		settings((Frame) SwingUtilities.getRoot((Component) e.getSource()), selectTabTitleKey);
	}

	/**
	 * Synchronized around the lazy creation of the dialog, which is built once per property set
	 * and reused until notifyNewProperties discards it. The hidden listener runs the certificate
	 * check again after each close and only logs any exception it throws. selectTab receives the
	 * translated tab title, not the key.
	 */
	private synchronized void settings(Frame frame, String selectTabTitleKey) {
		logger.debug("Fiddling with the settings...");

		if (settingsDialog == null) {
			settingsDialog = new SettingsDialog(frame, contextConfigurer, propertiesLoader, translator);
			settingsDialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentHidden(java.awt.event.ComponentEvent event) {
					logger.debug("SettingsDialog is closed, refreshing messages");
					try {
						checkCertificateAndUpdateMessagePane();
					} catch (Exception e) {
						logger.info("Ignoring {}", e.getMessage());
					}
				}
			});
		}
		if (selectTabTitleKey != null) {
			settingsDialog.selectTab(translator.getText(selectTabTitleKey));
		}
		settingsDialog.setVisible(true);
	}

	public void setDescriptor(Screen1ChooseFileDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public void setAlwaysAutoOpenSettingsForOtisAlert(boolean alwaysAutoOpenSettingsForOtisAlert) {
		this.alwaysAutoOpenSettingsForOtisAlert = alwaysAutoOpenSettingsForOtisAlert;
	}

	/**
	 * New properties replace the snapshot, discard any dialog built for the old ones so the next
	 * open builds a fresh one, and trigger a new certificate check.
	 */
	@Override
	public void notifyNewProperties(Properties properties) {
		userProperties = properties;
		// Disposes and discards the dialog so the next opening builds a new one for the new properties.
		if (settingsDialog != null) {
			settingsDialog.dispose();
		}
		settingsDialog = null;
		checkCertificateAndUpdateMessagePane();
	}
}

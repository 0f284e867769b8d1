package nl.dorvolio.syrira.pvm.gui.swing.settings;

import jakarta.xml.bind.JAXBException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.model.CACertificate;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.syrira.core.util.securityutil.CertificateUtil;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class TrustedCertificatesPanel extends JPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(TrustedCertificatesPanel.class);
	private static final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");
	private static final String BASE_TRANSLATION_KEY = "settingsdialog.tab.trustedCertificates.";
	private final ITranslator translator;
	private final CertificateRepository certificateRepository;
	private final CertificateCache certificateCache;
	private String gridStyle;
	private boolean noCertificatesToUpdate;
	private boolean firstTime = true;
	private final JEditorPane introWebsiteReference = new JEditorPane();
	private final JLabel introText = new JLabel();
	private JButton acceptButton;
	private JTable table;
	private JScrollPane scrollPane;
	private String otisUrl = "";
	private JLabeledInput confirmationCode;
	private final TrustConfirmationCodeValidator validator = new TrustConfirmationCodeValidator();
	
	private List<CACertificate> caCertificatesPendingCache;
	private CMTCertificate cmtCertificatePendingCache;
	private List<CACertificate> caCertificatesRepository;
	private CMTCertificate cmtCertificateRepository;

	/**
	 * Create a panel summarizing changes in the <code>CertificateCache</code>
	 * compared to the <code>CertificateRepository</code>.
	 * <p>
	 * A JTable may become present to show the certificates, depending on a
	 * combination of factors.
	 * <p>
	 * <b>Default layout</b> <i>(may vary with value of
	 * <code>gridStyle</code>)</i>
	 * <p>
	 * <ul>
	 * <li>TOP PANEL: The label concerning the current state of things, i.e. the
	 * absence of any differences, or the presence of such depends on the
	 * contents of CertificateCache. Below it a clickable text serving as a
	 * website reference, opened in the desktop web browser.</li>
	 * <li>CENTER/MAIN PANEL: A JTable with the CMT certificate followed by CA
	 * certificates. Without pending changes it shows the repository content;
	 * with pending changes its content depends on <code>gridStyle</code>.</li>
	 * <li>BOTTOM PANEL: The input for the confirmation code, which enables the
	 * "Accept" button, the "Accept" button itself and the OTIS URL.</li>
	 * </ul>
	 * 
	 * <p>
	 * Setting <code>gridStyle</code> to some different value will utilise a
	 * different layout.
	 * <ul>
	 * <li>"additions-only": (Also supported as "additions") Only display the
	 * CMT certificate when it changed and the CA certificates from the
	 * pendingCache that are not yet known in the repository.</li>
	 * <li>"compact": (Fall back case) Only display the pending CMT and CA
	 * certificates.</li>
	 * <li>"side-by-side": (Also supported as "full") Display both the cache and
	 * pending content side-by-side. When one certificate list is shorter than
	 * the other, its side gets blank fields.</li>
	 * </ul>
	 * 
	 * @param translator
	 *            The translator in use.
	 * @param certificateRepository
	 *            The repository that is used.
	 * @param certificateCache
	 *            The cache holding the active and pending certificate
	 *            information.
	 * @param gridStyle
	 *            The style to use. See above.
	 * @param otisUrl
	 *            The URL of the related OTIS address.
	 * @throws JAXBException 
	 */
	public TrustedCertificatesPanel(ITranslator translator, CertificateRepository certificateRepository, CertificateCache certificateCache, String gridStyle, String otisUrl) throws JAXBException {
		super();
		this.translator = translator;
		this.certificateRepository = certificateRepository;
		this.certificateCache = certificateCache;
		// gridStyle must be non-null. Lowercasing makes the style names below case-insensitive.
		this.gridStyle = gridStyle.toLowerCase();
		this.otisUrl = otisUrl;
		// The table is built once here, from the repository and cache as they are at construction.
		// updateModelAndView changes only texts, enablement and visibility.
		createGUI();
	}

	/**
	 * Updates the model objects and view properties to reflect the current
	 * state of the certificate cache.
	 * @throws JAXBException 
	 */
	public void updateModelAndView() throws JAXBException {
		String genericWebReferenceKey = BASE_TRANSLATION_KEY + "introLinkHtml";
		String[] webReferences = new String[]{
			BASE_TRANSLATION_KEY + "nonePendingLinkHtml",
			BASE_TRANSLATION_KEY + "changesPendingLinkHtml"
		};
		// A generic link key replaces both state-specific keys. Index 0 is used when nothing is
		// pending and index 1 when changes are pending.
		if(translator.isTranslationAvailable(genericWebReferenceKey)) {
			webReferences = new String[]{genericWebReferenceKey, genericWebReferenceKey};
		}
		// With no differences, pending changes are applied straight away using whatever text is in
		// the confirmation field, without the Accept button. acceptCertificateUpdates dereferences
		// both the cache and the repository.
		if(noCertificatesToUpdate) {
			acceptCertificateUpdates();
			introWebsiteReference.setText(translator.getText(webReferences[0]));
		} else if(certificateCache != null && certificateCache.getPendingCache() != null) {
			acceptButton.setEnabled(false);
			confirmationCode.setEditable(true);
			introText.setText(translator.getText(BASE_TRANSLATION_KEY + "changesPendingText"));
			introWebsiteReference.setText(translator.getText(webReferences[1]));
			table.setVisible(true);
		} else {
			acceptButton.setEnabled(false);
			confirmationCode.setEditable(false); // make no sense to fill out an input when there is no use
			introText.setText(translator.getText(BASE_TRANSLATION_KEY + "nonePendingText"));
			introWebsiteReference.setText(translator.getText(webReferences[0]));
		}
	}
	
	/**
	 * For typing purposes, retrieve this panel itself.
	 * @return itself, a Swing component.
	 */
	public JComponent asJComponent() {
		return this;
	}
	
	private void createGUI() throws JAXBException {
		setLayout(new BorderLayout());
		acceptButton = new JButton(translator.getText(BASE_TRANSLATION_KEY + "accept"));
		acceptButton.setToolTipText(translator.getText(BASE_TRANSLATION_KEY + "accept.tooltip"));
		acceptButton.setEnabled(false);
		acceptButton.addActionListener(e -> {
			acceptCertificateUpdates();
		});
		JPanel differencesSection = new JPanel(new BorderLayout());
		JPanel acceptSection = new JPanel();
		Model confirmationCodeModel = new Model();
		confirmationCodeModel.setColumns(20);
		confirmationCodeModel.setLabelText(BASE_TRANSLATION_KEY + "confirmationCode.label");
		confirmationCodeModel.setTooltip(BASE_TRANSLATION_KEY + "confirmationCode.tooltip");
		confirmationCodeModel.setPlaceholder(BASE_TRANSLATION_KEY + "confirmationCode.placeholder");
		// minBits starts at 32 until setMinimumBitsRequired is called.
		confirmationCodeModel.addValidator(validator); // the minBit requirements are set later
		confirmationCode = new JLabeledInput(confirmationCodeModel, translator, 240);
		confirmationCode.addActionListenerToInput((e) -> {
			handleActionFromConfirmationCode(e);
		});
		Model urlShowcaseModel = new Model();
		urlShowcaseModel.setColumns(21);
		urlShowcaseModel.setLabelText(BASE_TRANSLATION_KEY + "url.label");
		urlShowcaseModel.setTooltip(BASE_TRANSLATION_KEY + "url.tooltip");
		urlShowcaseModel.setPlaceholder("https://www.service.example");
		JLabeledInput urlShowcase = new JLabeledInput(urlShowcaseModel, translator, 180);
		urlShowcase.setText(otisUrl);
		urlShowcase.setEditable(false);
		acceptSection.add(confirmationCode);
		acceptSection.add(acceptButton);
		acceptSection.add(Box.createHorizontalStrut(65));
		acceptSection.add(urlShowcase);
		// The table must be built after acceptButton and confirmationCode exist. The overview path
		// calls acceptButton.setEnabled and writes introText.
		JTable differencesTable = createCertificateTable();
		scrollPane = new JScrollPane(differencesTable);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		differencesSection.add(createIntroPanel(), BorderLayout.NORTH);
		differencesSection.add(scrollPane, BorderLayout.CENTER);
		add(differencesSection, BorderLayout.CENTER);
		add(acceptSection, BorderLayout.SOUTH);
	}

	JPanel createIntroPanel() {
		JPanel introPanel = new JPanel();
		introPanel.setLayout(new BorderLayout());
		introPanel.add(introText, BorderLayout.CENTER);
		introWebsiteReference.setContentType("text/html");
		introWebsiteReference.setOpaque(false);
		introWebsiteReference.setEditable(false);
		// Makes the HTML use the component font set below instead of the editor's default
		// stylesheet font.
		introWebsiteReference.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		introWebsiteReference.setFont(introText.getFont());
		introWebsiteReference.addHyperlinkListener(hle -> {
			if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
				LOGGER.info("Handling hyperlink: " + hle.getURL());
				Desktop desktop = Desktop.getDesktop();
				// A failure to open the browser is only logged. The panel carries on.
				try {
					desktop.browse(hle.getURL().toURI());
				} catch (Exception ex) {
					LOGGER.warn("Failed to handle hyperlink: " + hle.getURL(), ex);
				}
			}
		});
		introPanel.add(introWebsiteReference, BorderLayout.SOUTH);
		return introPanel;
	}

	private void handleActionFromConfirmationCode(ActionEvent e) {
		// Enter in the code field accepts only once the validator has enabled the button. The
		// accept is deferred to a later event, so it runs after the current action event and the
		// focus request.
		if(acceptButton.isEnabled()) {
			acceptButton.requestFocusInWindow();
			SwingUtilities.invokeLater(this::acceptCertificateUpdates);
		}
	}
	
	private JTable createCertificateTable() throws JAXBException {
		// Without a repository, a hidden empty table stands in so that later calls on the table
		// field still have a target.
		if(certificateRepository == null) {
			JTable differencesTable = new JTable();
			differencesTable.setVisible(false);
			table = differencesTable; // set to render nothing
			return differencesTable;
		}
		// Both repository fields are read before either branch, because every grid's setContent
		// dereferences them.
		caCertificatesRepository = certificateRepository.getCACertificates();
		cmtCertificateRepository = certificateRepository.getCMTCertificate();
		// In the overview path (no cache, or nothing pending) the pending fields are still null.
		// The basic grid ignores those arguments.
		if(certificateCache == null || certificateCache.getPendingCache() == null) {
			return createRepositoryOverviewTable();
		}
		return createDifferencesTable(gridStyle);
	}

	private JTable createRepositoryOverviewTable() {
		acceptButton.setEnabled(false);
		introText.setText(translator.getText(BASE_TRANSLATION_KEY + "nonePendingText"));
		BasicGridForCertificateInfo content = new BasicGridForCertificateInfo();
		content.setContent(cmtCertificateRepository, caCertificatesRepository, cmtCertificatePendingCache, caCertificatesPendingCache);
		createJTableWithContent(content.data, content.columnNames, true);
		table.setVisible(true);
		return table;
	}

	private JTable createDifferencesTable(String gridStyle) throws JAXBException {
		caCertificatesPendingCache = certificateCache.getPendingCache().getCaCertificates();
		cmtCertificatePendingCache = certificateCache.getPendingCache().getCmtCertificate();
		// List.equals is order-sensitive, so the same CA certificates in a different order count
		// as an update to accept.
		noCertificatesToUpdate = caCertificatesRepository.equals(caCertificatesPendingCache) && cmtCertificateRepository.equals(cmtCertificatePendingCache);
		BasicGridForCertificateInfo info;
		
		// "compact" and unknown styles both get the pending-only grid.
		switch(gridStyle) {
			case "additions-only":
			case "additions":
				info = new AdditionsOnlyGridForCertificateInfo();
				break;
			case "side-by-side":
			case "full":
				info = new SideBySideComparingGridForCertificateInfo();
				break;
			case "compact":
				info = new PendingOnlyGridForCertificateInfo();
				break;
			default:
				info = new PendingOnlyGridForCertificateInfo();
				break;
		}
		info.setContent(cmtCertificateRepository, caCertificatesRepository, cmtCertificatePendingCache, caCertificatesPendingCache);
		// gridStyle was lowercased in the constructor. Only "full", not its alias "side-by-side",
		// turns auto-resize off and lets the table scroll horizontally.
		createJTableWithContent(info.data, info.columnNames, !"full".equals(gridStyle));
		return table;
	}

	private void createJTableWithContent(List<List<String>> data, String[] columnNames, boolean autoResizeAll) {
		String[][] tableData = new String[data.size()][];
		for(int i = 0; i < data.size(); i++) {
			var row = data.get(i);
			tableData[i] = row.toArray(new String[]{});
		}
		// Assigns the table field as a side effect. The callers return that field rather than a
		// local.
		table = new JTable(tableData, columnNames) {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component c = super.prepareRenderer(renderer, row, column);
				// Columns only ever grow to fit the widest cell rendered so far. For a cell
				// preferring 120 px with an intercell width of 1, the column asks for at least 121
				// + 1 + 1 = 123 px.
				int rendererWidth = c.getPreferredSize().width + 1;
				TableColumn tableColumn = getColumnModel().getColumn(column);
				tableColumn.setPreferredWidth(Math.max(rendererWidth + getIntercellSpacing().width + 1, tableColumn.getPreferredWidth()));
				return c;
			}
			public boolean isCellEditable(int nRow, int nCol) {
				return false; // our content always as-is, so no route allowed into changing this
			}
		};
		if(autoResizeAll) {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		} else {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		}
		table.setFillsViewportHeight(true);
	}

	/**
	 * Set the parameters for the {@link TrustConfirmationCodeValidator}.
	 * 
	 * @param minBits
	 *            The number of entropy bits in use to generate the confirmation
	 *            code.
	 */
	void setMinimumBitsRequired(int minBits) {
		validator.setParameter(String.valueOf(minBits));
	}

	/**
	 * Translated error message to display upon validation failure for the {@link TrustConfirmationCodeValidator}.
	 * 
	 * @param errorMessage
	 *            message to display if there is an incorrect code.
	 */
	void setIncorrectCodeMessage(String errorMessage) {
		validator.setErrorMessage(errorMessage);
	}
	
	private String tableLabelTextOrDefault(String shorthandKey, String defaultLabel) {
		return translator.getTextOrDefault(BASE_TRANSLATION_KEY + shorthandKey + ".table.label", defaultLabel);
	}
	
	private String tableLabelText(String shorthandKey) {
		return translator.getText(BASE_TRANSLATION_KEY + shorthandKey + ".table.label");
	}
	
	private void acceptCertificateUpdates() {
		// When applying pending changes fails, the repository and the view are left as they are,
		// so the changes still show as pending. noCertificatesToUpdate is set only on success.
		try {
			certificateCache.applyPendingChanges(confirmationCode.getText());
			noCertificatesToUpdate = true;
		} catch (JAXBException e) {
			LOGGER.error(FATAL_MARKER, e.getMessage());
			return;
		}
		try {
			certificateRepository.setTTPInformation(certificateCache.getActiveCache());
		} catch (JAXBException e) {
			LOGGER.error(FATAL_MARKER, e.getMessage());
		}
		// The view is reset whatever the outcome of updating the repository.
		acceptButton.setEnabled(false);
		confirmationCode.setEditable(false);
		confirmationCode.setText("");
		introText.setText(translator.getText(BASE_TRANSLATION_KEY + "nonePendingText"));
		table.setVisible(false);
		// Columns are stripped only on the first accept. Later calls only hide the table again.
		if(firstTime) {
			while (table.getColumnModel().getColumnCount() > 0) {
			    table.removeColumn(table.getColumnModel().getColumn(0));
			}
			firstTime = false;
		}
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	}
	
	class TrustConfirmationCodeValidator implements TextValidator {
		int minBits = 32;
		String errorMessage = "confirmationCode.incorrect";

		@Override
		public String validate(String input) throws TextValidatorException, InterruptedException {
			try {
				// A zero minBits accepts any input without consulting the cache. Accept is enabled
				// only for a matching code while updates are pending, and returning null means no
				// error message is shown.
				if(minBits == 0 || certificateCache.isCorrectConfirmationCode(input, minBits)) {
					acceptButton.setEnabled(!noCertificatesToUpdate);
					return null;
				}
			} catch (NullPointerException npe) {
				if(StringUtils.isBlank(input)) {
					return null;
				}
			}
			acceptButton.setEnabled(false);
			if(StringUtils.isBlank(input)) {
				// Once everything is up to date, an empty code is not an error.
				return noCertificatesToUpdate ? null : "confirmationCode.empty";
			}
			// estimate the bits from the input length at roughly 3.32 bits per character
			int bits = input.length() * 332 / 100;
			// Worked example: 10 characters give 10 * 332 / 100 = 33 bits, with the integer
			// division truncating. A match here only clears the error message. Accept stays
			// disabled because it was switched off above.
			if(certificateCache.isCorrectConfirmationCode(input, bits)) {
				return null;
			}
			// for an odd length, retry without the last character
			if(input.length()%2 == 1) {
				// Worked example: 11 characters give no match, so the first 10 are retried at 33
				// bits.
				String evenSizedInput = input.substring(0, input.length()-1);
				bits = evenSizedInput.length() * 332 / 100;
				if(certificateCache.isCorrectConfirmationCode(evenSizedInput, bits)) {
					return null;
				}
			}
			return errorMessage;
		}

		@Override
		public void setParameter(String parameter) {
			try {
				// Input that does not parse keeps the previous value (initially 32), and is only
				// logged.
				minBits = Integer.parseInt(parameter);
			} catch (Throwable t) {
				LOGGER.info("minBits at {}, unable to handle '{}'.", minBits, parameter);
			}
		}

		@Override
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

	}
	
	/**
	 * Two columns hold a label and the repository value. Each certificate takes 5 rows, or 6 with
	 * key information, followed by one blank separator row.
	 */
	private class BasicGridForCertificateInfo {
		String[] columnNames;
		List<List<String>> data = new ArrayList<List<String>>();
		
		BasicGridForCertificateInfo() {
			// Subclass constructors run after this one and replace columnNames. This key is
			// therefore looked up even for subclasses, so it must be translatable.
			columnNames = new String[]{"", tableLabelText("current")};
		}
		
		void addRowsForCertificate(CACertificate caCertificate) {
			addRowsForCertificate(CertificateInfoAndFingerprint.of(caCertificate.getCertificate()));
		}

		void addRowsForCertificate(CertificateInfoAndFingerprint info) {
			addRowsForCertificate(info, false);
		}
		
		void addRowsForCertificate(CertificateInfoAndFingerprint info, boolean keyInformation) {
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("subject"), info.getSubjectCN())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("notBefore"), info.getNotValidBefore())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("notAfter"), info.getNotValidAfter())));
			if(keyInformation) {
				// Only this grid falls back to a fixed label when "key" has no translation. The
				// side-by-side grid requires it.
				data.add(new ArrayList<String>(Arrays.asList(tableLabelTextOrDefault("key", "Sleutel"), info.getKeyInfo())));

			}
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("fingerprint"), info.getFingerprint())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("issuer"), info.getIssuerCN())));
			addEmptyRow();
		}
		
		void addEmptyRow() {
			// The blank row is sized from columnNames, so it matches the two- or three-column
			// layout of the grid.
			List<String> emptyRow = new ArrayList<>(columnNames.length);
			for(@SuppressWarnings("unused") var s : columnNames) {
				emptyRow.add("");
			}
			data.add(emptyRow);
		}
		
		void setContent(CMTCertificate repositoryCMT, List<CACertificate> repositoryCAList, CMTCertificate pendingCMT, List<CACertificate> pendingCAList) {
			CertificateInfoAndFingerprint cmtCertificateInfoServer = CertificateInfoAndFingerprint.of(repositoryCMT.getCertificate());
			addRowsForCertificate(cmtCertificateInfoServer, true);
			repositoryCAList.forEach(this::addRowsForCertificate);
		}
	}
	
	private class PendingOnlyGridForCertificateInfo extends BasicGridForCertificateInfo {
		PendingOnlyGridForCertificateInfo() {
			columnNames = new String[]{"", tableLabelText("server")};
		}
		
		@Override
		void setContent(CMTCertificate repositoryCMT, List<CACertificate> repositoryCAList, CMTCertificate pendingCMT, List<CACertificate> pendingCAList) {
			CertificateInfoAndFingerprint cmtCertificateInfoServer = CertificateInfoAndFingerprint.of(pendingCMT.getCertificate());
			addRowsForCertificate(cmtCertificateInfoServer, true);
			pendingCAList.forEach(this::addRowsForCertificate);
		}
	}
	
	/**
	 * Shows the pending CMT certificate only when its SHA-1 fingerprint differs from the
	 * repository's. Pending CA certificates are shown only when their fingerprint is absent from
	 * the repository. With no additions the table has no rows.
	 */
	private class AdditionsOnlyGridForCertificateInfo extends BasicGridForCertificateInfo {
		AdditionsOnlyGridForCertificateInfo() {
			columnNames = new String[]{"", tableLabelText("server")};
		}
		
		@Override
		void setContent(CMTCertificate repositoryCMT, List<CACertificate> repositoryCAList, CMTCertificate pendingCMT, List<CACertificate> pendingCAList) {
			CertificateInfoAndFingerprint cmtCertificateInfoCache = CertificateInfoAndFingerprint.of(repositoryCMT.getCertificate());
			CertificateInfoAndFingerprint cmtCertificateInfoServer = CertificateInfoAndFingerprint.of(pendingCMT.getCertificate());
			if(!cmtCertificateInfoCache.getFingerprint().equals(cmtCertificateInfoServer.getFingerprint())) {
				addRowsForCertificate(cmtCertificateInfoServer, true);
			}
			pendingCAList.forEach(caCertificate -> {
				if(isAddition(repositoryCAList, caCertificate)) {
					addRowsForCertificate(caCertificate);
				}
			});
		}

		/**
		 * Fingerprints are recomputed for every comparison, which costs pending count times
		 * repository count computations.
		 */
		private boolean isAddition(List<CACertificate> repositoryCAList, CACertificate pending) {
			String pendingFingerprint = CertificateInfoAndFingerprint.of(pending.getCertificate()).getFingerprint();
			for(var known : repositoryCAList) {
				if(pendingFingerprint.equals(CertificateInfoAndFingerprint.of(known.getCertificate()).getFingerprint())) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * CA certificates are paired by list position, not by fingerprint. Worked example: with 2
	 * repository and 3 pending CAs, the third block shows an empty cache column next to pending
	 * entry 2.
	 */
	private class SideBySideComparingGridForCertificateInfo extends BasicGridForCertificateInfo {
		SideBySideComparingGridForCertificateInfo() {
			columnNames = new String[]{"", tableLabelText("cache"), tableLabelText("server")};
		}
		
		void addRowsForCertificates(CertificateInfoAndFingerprint certificateInfoCache, CertificateInfoAndFingerprint certificateInfoServer, boolean keyInformation) {
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("subject"), certificateInfoCache.getSubjectCN(), certificateInfoServer.getSubjectCN())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("notBefore"), certificateInfoCache.getNotValidBefore(), certificateInfoServer.getNotValidBefore())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("notAfter"), certificateInfoCache.getNotValidAfter(), certificateInfoServer.getNotValidAfter())));
			if(keyInformation) {
				data.add(new ArrayList<String>(Arrays.asList(tableLabelText("key"), certificateInfoCache.getKeyInfo(), certificateInfoServer.getKeyInfo())));
			}
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("fingerprint"), certificateInfoCache.getFingerprint(), certificateInfoServer.getFingerprint())));
			data.add(new ArrayList<String>(Arrays.asList(tableLabelText("issuer"), certificateInfoCache.getIssuerCN(), certificateInfoServer.getIssuerCN())));
			addEmptyRow();
		}
		
		@Override
		void setContent(CMTCertificate repositoryCMT, List<CACertificate> repositoryCAList, CMTCertificate pendingCMT, List<CACertificate> pendingCAList) {
			CertificateInfoAndFingerprint cmtCertificateInfoCache = CertificateInfoAndFingerprint.of(repositoryCMT.getCertificate());
			CertificateInfoAndFingerprint cmtCertificateInfoServer = CertificateInfoAndFingerprint.of(pendingCMT.getCertificate());
			addRowsForCertificates(cmtCertificateInfoCache, cmtCertificateInfoServer, true);
			int size = Math.max(pendingCAList.size(), repositoryCAList.size());
			for(int i = 0; i < size; i++) {
				addRowsForCertificates(
					getInfoForCACertificateAtIndexOrDefaultToEmpty(repositoryCAList, i),
					getInfoForCACertificateAtIndexOrDefaultToEmpty(pendingCAList, i),
					false
				);
			}
		}
		
		CertificateInfoAndFingerprint getInfoForCACertificateAtIndexOrDefaultToEmpty(List<CACertificate> list, int index) {
			if(index < list.size()) {
				return CertificateInfoAndFingerprint.of(list.get(index).getCertificate());
			} else {
				// Padding uses an EmptyX509Certificate. Its fingerprint stays "", so it can never
				// equal a real one.
				return CertificateInfoAndFingerprint.of(new EmptyX509Certificate());
			}
		}
	}
	
	private static class CertificateInfoAndFingerprint extends CertificateInfo {
		public static CertificateInfoAndFingerprint of(X509Certificate certificate) {
			return new CertificateInfoAndFingerprint(certificate);
		}
		private String fingerprint = "";

		CertificateInfoAndFingerprint(X509Certificate certificate) {
			super(certificate);
			// The fingerprint stays "" for null, for empty placeholders and when hashing fails.
			if(certificate != null && !(certificate instanceof EmptyX509Certificate)) {
				try {
					fingerprint = CertificateUtil.fingerprintSHA1(certificate);
				} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
					LOGGER.error(FATAL_MARKER, e.getMessage());
				}
			}
		}
		
		public String getFingerprint() {
			return fingerprint;
		}
		
		public String getKeyInfo() {
			// The format is algorithm, then the key size, for example "RSA (2048 bits)".
			return getAlgorithm()
			+ " (" + getKeyBits() + " bits)";
		}
	}

}

/*
 * Builds the Swing form for requesting a new certificate as a two-column grid: the left column
 * holds the six address fields, the right holds the route-specific fields, activation code,
 * password, a validation message and the create button with a CA-signed checkbox. Field models
 * come from the certificate service, and every input shares one create-button listener and one
 * validation listener. A renewal fills the fields from an expiring certificate and starts a
 * background activation-code request. lockNewActivationCode and activationcodeRequestFailed take a
 * request's outcome but ignore it once the name field no longer matches the name it was made for.
 * Pressing create stores the chosen certificate type on the service and starts a generation
 * worker.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.awt.GridLayout;
import java.security.KeyPair;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.syrira.core.certificate.ActivationcodeRequest;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateType;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.syrira.gui.swing.settings.BaseNewCertificatePanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NewCertificatePanel extends BaseNewCertificatePanel {

	private final static Logger LOGGER = LoggerFactory.getLogger(NewCertificatePanel.class);
	
	private JCheckBox				caSignedBox;
	private final PVMRunnerContextConfigurer contextConfigurer;
	/**
	 * When true, the password field is filled with a service-generated password during
	 * construction.
	 */
	private final boolean			precookedPwd;
	/**
	 * Set true once the name listener is attached and cleared on the first insert into the name
	 * field, so the certificate type is logged only once per panel.
	 */
	private boolean logCertificateTypeEnabled;
	
	public NewCertificatePanel(CertificateService certificateService, ITranslator translator, PVMRunnerContextConfigurer contextConfigurer, boolean precookedPwd) {
		super(translator, certificateService);
		this.contextConfigurer = contextConfigurer;
		this.precookedPwd = precookedPwd;
		
		setLayout(new GridLayout(1, 2));
		// The inputs must exist before initializeFields, because that method looks them up by
		// model type.
		setupForm(certificateService);
		
		initializeFields();
	}

	private void setupForm(CertificateService certificateService) {
		CreateButtonListener cbl = new CreateButtonListener(this);
		LastValidationResultListener lvrl = new LastValidationResultListener(this);
		
		// The left column gets exactly its six fixed fields; the right column is padded with glue
		// so it also fills six rows.
		JPanel left_panel = new JPanel(new GridLayout(6, 1));
		JPanel right_panel = new JPanel(new GridLayout(6, 1));
		
		List<Model> modelList = certificateService.getModels();
		setupLeftPanel(left_panel, modelList, cbl, lvrl);
		setupRightPanel(right_panel, modelList, cbl, lvrl, certificateService);
		
		this.add(left_panel);
		this.add(right_panel);
	}

	private void setupLeftPanel(JPanel panel, List<Model> modelList, CreateButtonListener cbl, LastValidationResultListener lvrl) {
		
		addJLabeledInput(panel, findModelByType(modelList, ModelType.NAME), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.DEPARTMENT), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.ADDRESS), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.ZIPCODE), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.CITY), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.EMAIL_ADDRESS), cbl, lvrl);
	}
	
	private void setupRightPanel(JPanel panel, List<Model> modelList, CreateButtonListener cbl, LastValidationResultListener lvrl, CertificateService certificateService) {
		int nrRouteSpecificModels = 0;
		for (Model model: modelList) {
			if (model.getType() == ModelType.ROUTE_SPECIFIC) {
				addJLabeledInput(panel, model, cbl, lvrl);
				++nrRouteSpecificModels;
			}
		}
		addJLabeledInput(panel, findModelByType(modelList, ModelType.ACTIVATION_CODE), cbl, lvrl);
		addJLabeledInput(panel, findModelByType(modelList, ModelType.PASSWORD), cbl, lvrl);

		caSignedBox = new JCheckBox(translator.getText("settingsdialog.tab.newcertificate.checkbox.label"));
		// The checkbox starts from the service's current type, and the create action later writes
		// the checkbox state back to the service.
		caSignedBox.setSelected(certificateService.getCertificateType().equals(CertificateType.CASIGNED));
		String caSignedTooltipKey = "settingsdialog.tab.newcertificate.checkbox.tooltip";
		// The tooltip falls back to the create button's tooltip text; if neither key is
		// translated, the checkbox gets no tooltip.
		if (translator.isTranslationAvailable(caSignedTooltipKey))
			caSignedBox.setToolTipText(translator.getText(caSignedTooltipKey));
		else if (translator.isTranslationAvailable("settingsdialog.tab.newcertificate.create.tooltip"))
			caSignedBox.setToolTipText(translator.getText("settingsdialog.tab.newcertificate.create.tooltip"));
		
		// Room is reserved for two route-specific fields: with one present, one glue cell is
		// added, so 1 field + activation code + password + 1 glue + message + button make six
		// rows; with more than two the loop adds nothing.
		int possibleroutespecifics = 2;
		for (int i = 0; i < (possibleroutespecifics - nrRouteSpecificModels); ++i) {
			panel.add(Box.createGlue());
		}
		// Bottom
		validationMessage = createValidationMessageLabel();
		panel.add(validationMessage);
		// createButtonPanel adds caSignedBox, so the checkbox has to be created above before this
		// call or it would be added as null.
		createButton = createCreateCertificateButton(translator);
		panel.add(createButtonPanel(createButton));
	}
	
	private void initializeFields() {
		if (this.precookedPwd) {
			// The generated password goes into the password field only, so it does not trigger the
			// name listener attached below.
			JLabeledInput i = findJLabeledInputByModelType(ModelType.PASSWORD);
			final String password = certificateService.generatePassword();
			i.setText(password);
		}
		JLabeledInput i = findJLabeledInputByModelType(ModelType.NAME);
		// Attached after any prefilled text, so only the user's (or a renewal's) typing in the
		// name field starts the logging and key-pair listener.
		i.addDocumentListenerToInput(new LoggingCertificateTypeKeyPairGenerationListener());
		logCertificateTypeEnabled = true;
	}
	
	/**
	 * Puts the CA-signed checkbox beside the create button in the panel the base class builds.
	 */
	@Override
	protected JPanel createButtonPanel(final JButton b) {
		JPanel p = super.createButtonPanel(b);
		p.add(caSignedBox);
		return p;
	}
	
	protected void updateStateCreateButton() {
		// Each call starts a new worker that gets this panel and the logger.
		new CreateButtonStateUpdater(this, LOGGER).execute();
	}
	
	/**
	 * Name-field listener that logs the certificate type once and then lets the base key-pair
	 * listener handle each insert.
	 */
	private class LoggingCertificateTypeKeyPairGenerationListener extends KeyPairGenerationListener {

		LoggingCertificateTypeKeyPairGenerationListener() {
			super(NewCertificatePanel.this, NewCertificatePanel.LOGGER);
		}
		
		@Override
		public void insertUpdate(DocumentEvent e) {
			logCertificateType();
			super.insertUpdate(e);
		}
	}
	
	private void logCertificateType() {
		// certificateService is checked for null because it is read from the base class and used
		// here only for logging.
		if (logCertificateTypeEnabled && certificateService != null) {
			LOGGER.info("Creating {} certificates", certificateService.getCertificateType());
			logCertificateTypeEnabled = false;
		}
	}

	public void renewCertificate(ActivationcodeRequest acr) {
		CertificateInfo ci = CertificateInfo.of(acr.getExpiringCertificate());
		LOGGER.info("Initiating renewal for: {}", ci);
		// The expiring certificate's details are split into per-field values that prefill the form
		// below.
		CertificateInputValues civ = new CertificateInputValues(ci);
		
		JLabeledInput email_input = findJLabeledInputByModelType(ModelType.EMAIL_ADDRESS);
		JLabeledInput name_input = findJLabeledInputByModelType(ModelType.NAME);
		
		name_input.setText(civ.getName());
		email_input.setText("A");
		findJLabeledInputByModelType(ModelType.ZIPCODE).setText(civ.getPostalCode());
		email_input.setText(civ.getEmail());
		findJLabeledInputByModelType(ModelType.CITY).setText(civ.getCity());
		findJLabeledInputByModelType(ModelType.ADDRESS).setText(civ.getAddress());
		// Route-specific inputs are filled by their model field name, so each gets its own value
		// from the certificate.
		for (JLabeledInput i: this.inputs) {
			if (i.getModel().getType() == ModelType.ROUTE_SPECIFIC) {
				i.setText(civ.getRouteSpecificValue(i.getModel().getFieldName()));
			}
		}
		
		// The worker is given the name as entered, which the callbacks below compare with the name
		// field before applying a result.
		final ActivationCodeRequestWorker worker = new ActivationCodeRequestWorker(acr, civ.getName(), this, this.certificateService); 
		worker.execute();
	}

	void lockNewActivationCode(String name, String ac, boolean caSignedRequired) {
		JLabeledInput name_input = findJLabeledInputByModelType(ModelType.NAME);
		// If the user changed the name since the request started, the activation code belongs to
		// another name and is dropped.
		if (!name.equals(name_input.getText())) {
			LOGGER.warn("Name input edited already, not setting ac");
			return;
		}
		// Name, activation code and checkbox are locked so the generated code stays paired with
		// the name and CA-signed setting it was issued for.
		name_input.setEditable(false);
		
		JLabeledInput activation_code = findJLabeledInputByModelType(ModelType.ACTIVATION_CODE);
		activation_code.setText(ac);
		activation_code.setEditable(false);
		
		this.caSignedBox.setSelected(caSignedRequired);
		caSignedBox.setEnabled(false);
		
		findJLabeledInputByModelType(ModelType.EMAIL_ADDRESS).requestFocusInWindow();
		updateStateCreateButton();
	}
	
	void activationcodeRequestFailed(String name, int responseCode, String message) {
		JLabeledInput name_input = findJLabeledInputByModelType(ModelType.NAME);
		if (!name.equals(name_input.getText())) {
			LOGGER.warn("Name input edited already, not showing error {}: {}", responseCode, message);
			return;
		}
		// The message key ends in the response code, e.g. code 403 gives "...responseError.403";
		// with no translation for that key the given message is shown.
		validationMessage.setText(translator.getTextOrDefault("settingsdialog.tab.newcertificate.activationcode.responseError." + responseCode, message));
	}
	
	private JButton createCreateCertificateButton(final ITranslator translator) {
		final JButton b = new JButton(translator.getText("settingsdialog.tab.newcertificate.create.label"));
	    b.addActionListener( event -> { 
	          // Disabled at once so a second click cannot start another worker while one runs;
	          // afterGeneratedCertificate enables it again.
	          b.setEnabled(false);
	          certificateService.setCertificateType(this.caSignedBox.isSelected() ? CertificateType.CASIGNED : CertificateType.SELFSIGNED);

	          new GenerateCertificateWorker(this, LOGGER).execute();
	    });
	    if (translator.isTranslationAvailable("settingsdialog.tab.newcertificate.create.tooltip"))
	    	b.setToolTipText(translator.getText("settingsdialog.tab.newcertificate.create.tooltip"));
	    else
	    	LOGGER.warn("Translator doesn't provide text for {}", "settingsdialog.tab.newcertificate.create.tooltip");
		
	    // The button starts disabled.
	    b.setEnabled(false);
        return b;
	}
	
	protected CertificateParameters createParametersObject() {
		// The base class fills a fresh parameters object from the form inputs.
		return this.initializeParametersObject(new CertificateParameters());
	}
	
	protected void setupKeyPairGeneration() {
		// Key-pair generation is handed to the base class as a task, and the service does the
		// actual generation.
		startKeyPairGeneration(() -> {
			final KeyPair result = this.certificateService.generateKeyPair();
			LOGGER.debug("Keypair generated.");
			return result;
		});
	}

	protected void afterGeneratedCertificate(boolean success) {
		// Re-enabled whatever the outcome, so a failed attempt can be retried.
		createButton.setEnabled(true);
		if (success) {
			// On success the properties are reloaded and the window holding the button is hidden.
			this.contextConfigurer.reInitializeProperties();
			SwingUtilities.getRoot(createButton).setVisible(false);
		}
	}
}

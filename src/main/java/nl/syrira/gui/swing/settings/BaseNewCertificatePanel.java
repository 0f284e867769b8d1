package nl.syrira.gui.swing.settings;

import java.awt.FlowLayout;
import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.dorvolio.syrira.pvm.gui.swing.labeledinput.JLabeledInput;
import nl.dorvolio.syrira.pvm.gui.swing.settings.AbstractSettingsTab;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a form that requests a new certificate: one form row per model of the
 * {@link CertificateService}, a key pair generated in the background once the user starts typing,
 * a create button that is enabled while every input is valid, and the certificate made and stored
 * by the service in the background.
 * <p>
 * A subclass lays out the rows with {@link #addJLabeledInput}, sets {@link #validationMessage} and
 * {@link #createButton}, and adds a {@link KeyPairGenerationListener} to the input that starts the
 * key pair generation.
 */
public abstract class BaseNewCertificatePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseNewCertificatePanel.class);
	private static final int LABEL_WIDTH = 130;

	protected final ITranslator translator;
	protected final CertificateService certificateService;
	protected JTextPane validationMessage;
	protected JButton createButton;
	protected final List<JLabeledInput> inputs = new ArrayList<>();

	/** The key pair being generated or generated; null before the first keystroke and after a failure. */
	private Future<KeyPair> keyPair;
	/** Only the latest button state worker may set the button. */
	private final AtomicLong buttonStateCounter = new AtomicLong();
	/** True while a certificate is being made: the button then stays disabled. */
	private volatile boolean generating;

	protected BaseNewCertificatePanel(ITranslator translator, CertificateService certificateService) {
		this.translator = translator;
		this.certificateService = certificateService;
	}

	/**
	 * Builds the form row for the model, adds it to the panel (unless the panel is null) and to
	 * {@link #inputs}.
	 */
	protected JLabeledInput addJLabeledInput(JPanel panel, Model model, CreateButtonListener createButtonListener,
			LastValidationResultListener lastValidationResultListener) {
		JLabeledInput input = new JLabeledInput(model, translator, LABEL_WIDTH);
		input.addDocumentListenerToInput(createButtonListener);
		input.addPropertyChangeListener("lastValidationResult", lastValidationResultListener);
		if (panel != null) {
			panel.add(input);
		}
		inputs.add(input);
		return input;
	}

	/**
	 * @return the first model of the type, or null
	 */
	protected Model findModelByType(List<Model> models, ModelType type) {
		for (Model model : models) {
			if (model.getType() == type) {
				return model;
			}
		}
		return null;
	}

	/**
	 * @return the first input whose model has the type, or null
	 */
	protected JLabeledInput findJLabeledInputByModelType(ModelType type) {
		for (JLabeledInput input : inputs) {
			if (input.getModel().getType() == type) {
				return input;
			}
		}
		return null;
	}

	protected JTextPane createValidationMessageLabel() {
		return AbstractSettingsTab.createBlendedTextPaneForPanel(this);
	}

	protected JPanel createButtonPanel(JButton button) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(Box.createVerticalStrut(40));
		panel.add(button);
		return panel;
	}

	/**
	 * Works out whether the create button may be enabled, for example with a
	 * {@link CreateButtonStateUpdater}.
	 */
	protected abstract void updateStateCreateButton();

	/**
	 * @return the parameters of the certificate, as entered
	 */
	protected abstract CertificateParameters createParametersObject();

	/**
	 * Starts the key pair generation through {@link #startKeyPairGeneration(Callable)}.
	 */
	protected abstract void setupKeyPairGeneration();

	/**
	 * Called on the event dispatch thread when making the certificate has ended.
	 */
	protected abstract void afterGeneratedCertificate(boolean success);

	/**
	 * Fills the parameters with the trimmed texts of the inputs, by model type; route-specific
	 * values by the model's field name. The password is not a parameter.
	 */
	protected CertificateParameters initializeParametersObject(CertificateParameters parameters) {
		for (JLabeledInput input : inputs) {
			String value = input.getText() == null ? null : input.getText().trim();
			switch (input.getModel().getType()) {
				case NAME -> parameters.setName(value);
				case DEPARTMENT -> parameters.setDepartment(value);
				case ADDRESS -> parameters.setAddress(value);
				case ZIPCODE -> parameters.setZipcode(value);
				case CITY -> parameters.setCity(value);
				case EMAIL_ADDRESS -> parameters.setEmail(value);
				case ACTIVATION_CODE -> parameters.setActivationCode(value);
				case ROUTE_SPECIFIC -> parameters.addRouteSpecificValue(input.getModel().getFieldName(), value);
				default -> { /* the password is passed on its own */ }
			}
		}
		return parameters;
	}

	/**
	 * Runs the generator on a daemon thread, unless a key pair is already generated or being
	 * generated. When it ends, the create button state is worked out again; after a failure the
	 * next call starts a new generation.
	 */
	protected synchronized void startKeyPairGeneration(Callable<KeyPair> generator) {
		if (keyPair != null) {
			return;
		}
		FutureTask<KeyPair> task = new FutureTask<>(generator) {
			@Override
			protected void done() {
				SwingUtilities.invokeLater(() -> keyPairGenerationEnded(this));
			}
		};
		keyPair = task;
		Thread thread = new Thread(task, "keypair-generation");
		thread.setDaemon(true);
		thread.start();
	}

	private void keyPairGenerationEnded(Future<KeyPair> task) {
		try {
			task.get();
		} catch (ExecutionException e) {
			LOGGER.error("Key pair generation failed: {}", e.getCause().getMessage(), e.getCause());
			validationMessage.setText(translator.getText("settingsdialog.tab.newcertificate.keypair.error"));
			synchronized (this) {
				if (keyPair == task) {
					keyPair = null;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		updateStateCreateButton();
	}

	private synchronized boolean isKeyPairGenerationStarted() {
		return keyPair != null;
	}

	private synchronized boolean isKeyPairReady() {
		return keyPair != null && keyPair.isDone();
	}

	/**
	 * Waits for the key pair, starting its generation if that has not happened yet.
	 */
	private KeyPair getKeyPair() throws InterruptedException, ExecutionException {
		Future<KeyPair> task;
		synchronized (this) {
			if (keyPair == null) {
				setupKeyPairGeneration();
			}
			task = keyPair;
		}
		return task.get();
	}

	/**
	 * Works out the create button state again on every change of an input.
	 */
	public static class CreateButtonListener implements DocumentListener {
		private final BaseNewCertificatePanel panel;

		public CreateButtonListener(BaseNewCertificatePanel panel) {
			this.panel = panel;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			panel.updateStateCreateButton();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			panel.updateStateCreateButton();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			panel.updateStateCreateButton();
		}
	}

	/**
	 * Shows the validation result of the inputs in the panel's validation message.
	 */
	public static class LastValidationResultListener extends AbstractValidationResultListener {
		private final BaseNewCertificatePanel panel;

		public LastValidationResultListener(BaseNewCertificatePanel panel) {
			super(panel.translator);
			this.panel = panel;
		}

		@Override
		public void setValidationResultText(String text) {
			panel.validationMessage.setText(text);
		}

		@Override
		public List<JLabeledInput> getInputs() {
			return panel.inputs;
		}
	}

	/**
	 * Starts the key pair generation on the first insert into the input it listens to.
	 */
	public static class KeyPairGenerationListener implements DocumentListener {
		private final BaseNewCertificatePanel panel;
		private final Logger logger;

		public KeyPairGenerationListener(BaseNewCertificatePanel panel, Logger logger) {
			this.panel = panel;
			this.logger = logger;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			if (!panel.isKeyPairGenerationStarted()) {
				logger.debug("Starting key pair generation");
				panel.setupKeyPairGeneration();
			}
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}
	}

	/**
	 * Validates every input in the background and enables the create button when all are valid,
	 * the key pair is ready, the service is ready and no certificate is being made. Only the most
	 * recently created updater sets the button.
	 */
	public static class CreateButtonStateUpdater extends SwingWorker<Boolean, Void> {
		private final BaseNewCertificatePanel panel;
		private final Logger logger;
		private final long id;

		public CreateButtonStateUpdater(BaseNewCertificatePanel panel, Logger logger) {
			this.panel = panel;
			this.logger = logger;
			this.id = panel.buttonStateCounter.incrementAndGet();
		}

		@Override
		protected Boolean doInBackground() {
			for (JLabeledInput input : panel.inputs) {
				if (!input.isInputValid()) {
					return false;
				}
			}
			return panel.isKeyPairReady() && panel.certificateService.isReady();
		}

		@Override
		protected void done() {
			if (id != panel.buttonStateCounter.get()) {
				return;
			}
			try {
				panel.createButton.setEnabled(get() && !panel.generating);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				logger.warn("Could not determine the state of the create button", e.getCause());
				panel.createButton.setEnabled(false);
			}
		}
	}

	/**
	 * Makes and stores the certificate through the service in the background, with the inputs as
	 * they are when the worker is created (on the event dispatch thread), and shows the progress of
	 * a request at the certificate authority.
	 */
	public static class GenerateCertificateWorker extends SwingWorker<File, Void> implements PendingRequestProgress {
		private final BaseNewCertificatePanel panel;
		private final Logger logger;
		private final CertificateParameters parameters;
		private final String password;

		public GenerateCertificateWorker(BaseNewCertificatePanel panel, Logger logger) {
			this.panel = panel;
			this.logger = logger;
			this.parameters = panel.createParametersObject();
			this.password = panel.findJLabeledInputByModelType(ModelType.PASSWORD).getText();
			panel.generating = true;
			panel.validationMessage.setText(panel.translator.getText("settingsdialog.tab.newcertificate.create.busy"));
			panel.certificateService.addListener(this);
		}

		@Override
		protected File doInBackground() throws Exception {
			return panel.certificateService.generateAndConfigureCertificate(parameters, panel.getKeyPair(), password);
		}

		@Override
		public void notify(int attempts, int current) {
			String text = current == 0
					? panel.translator.getText("settingsdialog.tab.newcertificate.progress.sending")
					: panel.translator.getText("settingsdialog.tab.newcertificate.progress.downloading%%" + current + "%%" + attempts);
			SwingUtilities.invokeLater(() -> panel.validationMessage.setText(text));
		}

		@Override
		protected void done() {
			panel.generating = false;
			boolean success = false;
			try {
				File p12File = get();
				logger.info("New {} certificate stored in {}", panel.certificateService.getCertificateType(), p12File);
				panel.validationMessage.setText("");
				success = true;
				// A key pair belongs to one certificate.
				synchronized (panel) {
					panel.keyPair = null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				logger.error("Creating the certificate failed: {}", cause.getMessage(), cause);
				// A reason given as "[key]" is a translation key, as the command-line tool reads it.
				String reason = Objects.toString(cause.getMessage(), cause.toString());
				String key = StringUtils.strip(reason, "[]");
				if (!key.isEmpty() && panel.translator.isTranslationAvailable(key)) {
					reason = panel.translator.getText(key);
				}
				panel.validationMessage.setText(panel.translator.getText("settingsdialog.tab.newcertificate.create.error%%" + reason));
			}
			panel.afterGeneratedCertificate(success);
		}
	}
}

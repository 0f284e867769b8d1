/*
 * Describes the wizard step where the user picks an input file, sitting between the given back
 * descriptor and the file processing step. The constructor builds the panel, passing it the file
 * extension from the wizard state's app info plus the validators and helpers, links the panel back
 * to this descriptor and loads the application properties. The selected file and chooser directory
 * are not kept here: the accessors forward them to the shared WizardState, and
 * saveApplicationProperties stores its properties.
 */
package nl.dorvolio.syrira.pvm.gui.swing.screen1;

import com.nexes.wizard.WizardPanelDescriptor;

import java.io.File;

import nl.dorvolio.syrira.pvm.PVMRunnerContextConfigurer;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.gui.swing.screen2.Screen2FileProcessingDescriptor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Screen (step 1) in the wizard: choosing the input file.
 */
public class Screen1ChooseFileDescriptor extends WizardPanelDescriptor {
	public static final String IDENTIFIER = "SCREEN1_CHOOSE_FILE"; //$NON-NLS-1$
	private WizardState wizardState;
	/**
	 * Returned unchanged by getBackPanelDescriptor and may be null, the value the first screen
	 * returns for having no previous step.
	 */
	private Object backPanelDescriptor = null;

	/**
	 * Constructs the Screen1ChooseFileDescriptor
	 */
	public Screen1ChooseFileDescriptor(final WizardState wizardState, final ITranslator translator,
                                       final Object backPanelDescriptor, final FileSelectionPreProcessor fileSelectionValidator,
                                       final PVMRunnerContextConfigurer contextConfigurer, final HtmlMessageWrapper htmlMessageWrapper,
                                       CertificateValidator certificateValidator, PropertiesLoader propertiesLoader) {
		// Uses the default classpath logo and turns on both multi-file selection and
		// alwaysAutoOpenSettingsForOtisAlert.
		this(wizardState, translator, backPanelDescriptor, fileSelectionValidator, contextConfigurer,
				htmlMessageWrapper, certificateValidator, propertiesLoader, "classpath:nl/syrira/gui/swing/images/SyriRa.jpg", true, true);
	}

    public Screen1ChooseFileDescriptor(final WizardState wizardState, final ITranslator translator,
                                       final Object backPanelDescriptor, final FileSelectionPreProcessor fileSelectionValidator,
                                       final PVMRunnerContextConfigurer contextConfigurer, final HtmlMessageWrapper htmlMessageWrapper,
                                       CertificateValidator certificateValidator, PropertiesLoader propertiesLoader, String logoLocation,
									   boolean multiFileSelectionEnabled, boolean alwaysAutoOpenSettingsForOtisAlert) {
		this.wizardState = wizardState;
		this.backPanelDescriptor = backPanelDescriptor;

		final Screen1ChooseFilePanel screen1Panel = new Screen1ChooseFilePanel(translator,
				wizardState.getAppInfo().getFileExtension(), fileSelectionValidator, contextConfigurer,
				htmlMessageWrapper, certificateValidator, propertiesLoader, logoLocation, multiFileSelectionEnabled);
		screen1Panel.setDescriptor(this);
        screen1Panel.setAlwaysAutoOpenSettingsForOtisAlert(alwaysAutoOpenSettingsForOtisAlert);
		setPanelDescriptorIdentifier(IDENTIFIER);
		setPanelComponent(screen1Panel);
		// Runs on every construction of this descriptor, so building a new one reloads the
		// properties into WizardState.
		this.wizardState.loadApplicationProperties();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void aboutToDisplayPanel() {
		// Next is enabled only for a selected file that still exists on disk; a file deleted after
		// being chosen leaves Next disabled when the step is shown again.
		final File selectedFile = wizardState.getSelectedFile();
		final boolean nextEnabled = selectedFile != null && selectedFile.exists();
		getWizard().setNextFinishButtonEnabled(nextEnabled);
	}

	/**
	 * Nothing is saved on leaving; properties are stored only when saveApplicationProperties is
	 * called.
	 */
	@Override
	public void aboutToHidePanel() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getBackPanelDescriptor() {
		return backPanelDescriptor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getNextPanelDescriptor() {
		return Screen2FileProcessingDescriptor.IDENTIFIER;
	}

	/**
	 * Only updates WizardState; the Next button is re-evaluated in aboutToDisplayPanel, not here.
	 */
	public void setSelectedFile(File selectedFile) {
		wizardState.setSelectedFile(selectedFile);
	}

	public String getFileChooserDir() {
		return wizardState.getFileChooserDir();
	}
	
	public void setFileChooserDir(String fileChooserDir) {
		wizardState.setFileChooserDir(fileChooserDir);
	}
	
	public void saveApplicationProperties() {
		wizardState.storeApplicationProperties();
	}
	
}

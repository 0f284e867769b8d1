package nl.dorvolio.syrira.pvm.gui.swing.screen0;

import com.nexes.wizard.WizardPanelDescriptor;

import nl.dorvolio.syrira.pvm.Destinations;
import nl.dorvolio.syrira.pvm.gui.swing.screen1.Screen1ChooseFileDescriptor;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Screen (step 0) in the Wizard panel.
 *
 */
public class Screen0SelectDestinationsDescriptor extends WizardPanelDescriptor {

	/**
	 * Identifier under which this screen is registered with the wizard. Screen 1 points back to it
	 * by this value.
	 */
	public static final String IDENTIFIER = "SCREEN0_SELECT_DESTINATIONS";
	/**
	 * Same object the panel's table model edits, so checks made in the table are seen here and
	 * saved on hide.
	 */
	private Destinations destinations;

	public Screen0SelectDestinationsDescriptor(final ITranslator translator, final Destinations destinations,
			boolean singleChoice) {
		this(translator, destinations, "classpath:nl/syrira/gui/swing/images/SyriRa.jpg", singleChoice);
	}

	public Screen0SelectDestinationsDescriptor(final ITranslator translator, final Destinations destinations,
			String logoLocation, boolean singleChoice) {
		this.destinations = destinations;

		final Screen0SelectDestinationsPanel screen0Panel = new Screen0SelectDestinationsPanel(translator, destinations,
				logoLocation, singleChoice);
		// The panel's table listener reaches the wizard through this descriptor, so it is set
		// before any check can be toggled.
		screen0Panel.setDescriptor(this);
		setPanelDescriptorIdentifier(IDENTIFIER);
		setPanelComponent(screen0Panel);
	}

	/**
	 * {#inheritDoc}
	 *
	 * Enables the Next button only when at least one route has been checked.
	 */
	@Override
	public void aboutToDisplayPanel() {

		// An empty destination list leaves Next disabled.
		boolean nextEnabled = false;
		for (int i = 0; i < destinations.size(); i++) {
			if (destinations.get(i).isChecked()) {
				nextEnabled = true;
				break;
			}
		}
		getWizard().setNextFinishButtonEnabled(nextEnabled);
	}

	/**
	 * {#inheritDoc}
	 *
	 * Saves the destinations before the panel is hidden.
	 */
	@Override
	public void aboutToHidePanel() {
		// Persists the check state whenever this panel is left.
		destinations.save();
	}

	/**
	 * {#inheritDoc}
	 *
	 * This is the first screen in the wizard. Nothing to go back to.
	 */
	@Override
	public Object getBackPanelDescriptor() {
		return null;
	}

	/**
	 * {#inheritDoc}
	 *
	 * Always go to the Selection of input File screen.
	 */
	@Override
	public Object getNextPanelDescriptor() {
		return Screen1ChooseFileDescriptor.IDENTIFIER;
	}
}

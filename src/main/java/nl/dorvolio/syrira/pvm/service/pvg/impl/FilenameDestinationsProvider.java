/*
 * Supplies the selected file's name, without its directory, from the shared WizardState as the
 * route element that the base class turns into destinations.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

public class FilenameDestinationsProvider extends AbstractFindReplaceMultiDestinationsProvider implements DestinationsProvider {

  private WizardState wizardState;

  @Override
  protected String extractRouteElement() {
    return wizardState.getSelectedFile().getName();
  }


  public void setWizardState(WizardState wizardState) {
    this.wizardState = wizardState;
  }
}

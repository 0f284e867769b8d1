/*
 * Builds, on every call, one destination whose name and certificate are read from the internal
 * properties keys pvg.destination and pvg.destinationcert.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;

public class BasicDestinationsProvider implements DestinationsProvider {
  private PropertiesLoader propertiesLoader;

	public void setPropertiesLoader(PropertiesLoader propertiesLoader) {
    this.propertiesLoader = propertiesLoader;
  }

  @Override
  public Collection<Destination> findDestinations() {
    Properties properties = propertiesLoader.getInternalProperties();
    Destination destination = new Destination();
    destination.setName(properties.getProperty("pvg.destination"));
    destination.setCertificate(properties.getProperty("pvg.destinationcert"));
    // A missing key leaves that field null, yet one destination is still returned, so
    // BasePvgService goes on to update properties and send.
    return Collections.singleton(destination);
  }
}

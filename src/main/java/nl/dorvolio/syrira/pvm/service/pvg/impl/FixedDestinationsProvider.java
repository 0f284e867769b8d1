package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

/**
 * Configured list of destinations to send every zipped file to. This is
 * different from the idea that every file shall be sent only to the certain
 * destination specified in the message filename. A Fixed list of destinations
 * can be useful in case there are several parallel test environments used with
 * different destinations mentioned in the message filename.
 *
 */
public class FixedDestinationsProvider implements DestinationsProvider {

    /**
     * Static, so a value set through any instance is shared by all instances.
     */
    private static String pvgPropertiesWriter;
    private List<Destination> destinations;

    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public void setPvgPropertiesWriter(String pvgPropertiesWriter) {
        FixedDestinationsProvider.pvgPropertiesWriter = pvgPropertiesWriter;
    }

	@Override
	public Collection<Destination> findDestinations() {
		// Unset destinations mean nothing is sent.
		if (destinations == null) {
		  return Collections.emptyList();
		}
    	// The configured list itself is returned, not a copy.
    	return destinations;
	}
}

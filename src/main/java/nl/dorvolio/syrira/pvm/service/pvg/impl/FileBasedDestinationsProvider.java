/*
 * Returns a new list of the entries that the injected Destinations source reports as checked,
 * resetting and reloading that source on each call.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.Destinations;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

/**
 * Provide destinations by using a dependency injected destinations reader.
 */
public class FileBasedDestinationsProvider implements DestinationsProvider {

	private Destinations destinations;

	public void setDestinations(Destinations destinations) {
		this.destinations = destinations;
	}

	@Override
	public Collection<Destination> findDestinations() {
		destinations.reset();
		if ( !destinations.load() ) {
    		// This unchecked exception is not caught by BasePvgService, so a load failure aborts
    		// sending or listing.
    		throw new RuntimeException("Failed to load destinations file.");
    	}
		List<Destination> result = new ArrayList<>();
    	while ( destinations.hasNextChecked() ) {
    		result.add(destinations.nextChecked());
    	}
		return result;
	}
}

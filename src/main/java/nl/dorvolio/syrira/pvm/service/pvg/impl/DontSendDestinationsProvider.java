/*
 * Always returns an empty list, so BasePvgService skips the properties update and the send and
 * records the run as successful.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.Collection;
import java.util.Collections;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

/**
 * This implementation doesn't provide any destination.
 */
public class DontSendDestinationsProvider implements DestinationsProvider {

	@Override
	public Collection<Destination> findDestinations() {
		return Collections.emptyList();
	}
}

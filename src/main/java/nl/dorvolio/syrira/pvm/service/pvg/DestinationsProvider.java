package nl.dorvolio.syrira.pvm.service.pvg;

import java.util.Collection;

import nl.dorvolio.syrira.pvm.Destination;

/**
 * Contract for creating an actual destinations list for sending the (zipped)
 * message file(s). This can be a fixed list of destination(names) or a dynamic
 * list.
 *
 */
public interface DestinationsProvider {

	/**
	 * Find the destinations to which a zipped message file must be sent. The use
	 * cases for these destinations depend largely on the routing mechanism of
	 * the whole chain, the parsing of the files and (on MB side) sorting them
	 * out into specific applications, reports or packages.
	 *
	 * @return A collection of destinations to which the same zipped file must
	 *         be sent.
	 */
	Collection<Destination> findDestinations();
}

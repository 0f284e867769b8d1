/*
 * Checked exception with only a message, for failed resource initialisation.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

public class ResourceInitialisationFailureException extends Exception {

	public ResourceInitialisationFailureException(String message) {
		super(message);
	}

}

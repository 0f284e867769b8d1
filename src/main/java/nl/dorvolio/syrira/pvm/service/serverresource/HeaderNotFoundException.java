/*
 * Unchecked error raised when the expected header element is missing from a resource stream.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

public class HeaderNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HeaderNotFoundException(String headerElementName) {
		super("Header element '" + headerElementName + "' not found.");
	}
}

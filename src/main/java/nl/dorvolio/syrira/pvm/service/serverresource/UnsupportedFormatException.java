/*
 * Unchecked error for an unhandled resource format, and its message ends with the given format.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

public class UnsupportedFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedFormatException(String info) {
		super("Don't know how to handle format: "+info);
	}
}

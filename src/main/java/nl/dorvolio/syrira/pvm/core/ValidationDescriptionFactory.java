/*
 * Declares a factory that builds a ValidationDescription from its seven fields.
 */
package nl.dorvolio.syrira.pvm.core;

public interface ValidationDescriptionFactory {
	public ValidationDescription create(int code, String field, String errorMsg, 
			String content, String sourceRef, boolean fatal, String additionalSourceRef);
}

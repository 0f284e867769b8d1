package nl.dorvolio.syrira.pvm.core;

import nl.syrira.pseudonym.hash.std.ValidationDescriptionImpl;
import nl.syrira.pseudonym.hash.validation.ValidationDescription;
import nl.syrira.pseudonym.hash.validation.ValidationDescriptionFactory;

/**
 * This class is deliberately separate from
 * <code>ValidationDescriptionImpl</code>
 * in order to access <code>ValidationDescriptionImpl</code> only from here.
 *
 * This way possible <code>ValidationDescriptionImpl</code> implementations
 * can be used without a need to change the code of their usages.
 *
 *
 *
 */
public class ValidationDescriptionFactoryImpl implements ValidationDescriptionFactory {

	@Override
	public ValidationDescription create(final int code, final String field, final String errorMsg,
			final String content, final String sourceRef, final boolean fatal, final String additionalSourceRef) {
		// Every call creates a new instance. The arguments are passed on unchanged and in the same
		// order.
		return new ValidationDescriptionImpl(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
	}
}

package nl.dorvolio.syrira.pvm.core;


/**
 * This class is deliberately separate from
 * <code>ValidationDescription</code>
 * in order to access <code>ValidationDescription</code> only from here.
 *
 * This way possible <code>ValidationDescription</code> implementations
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
		return new ValidationDescription(code, field, errorMsg, content, sourceRef, fatal, additionalSourceRef);
	}
}

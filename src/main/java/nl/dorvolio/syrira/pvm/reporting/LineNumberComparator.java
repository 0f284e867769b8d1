/*
 * Orders validation descriptions first by the kind of their source reference, then within each
 * kind. Numeric references come first and are compared by value, followed by other strings in
 * natural string order, then empty references, null references and null descriptions. The last two
 * kinds count as equal among themselves.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lines number comparator that lists error line numbers numerically
 */
class LineNumberComparator implements Comparator<ValidationDescription> {

	/** create logger instance */
	private static final Logger LOGGER = LoggerFactory.getLogger(LineNumberComparator.class);

	/**
	 * The explicit sortOrder values, not the enum ordinals, decide the order between kinds.
	 */
	private enum Type {
		NUMBERSOURCEREF(0), STRINGSOURCEREF(1), EMPTYSOURCEREF(2), NULLSOURCEREF(3), NULL(4);

		int sortOrder;

		Type(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		public int getSortOrder() {
			return sortOrder;
		}

	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public int compare(ValidationDescription left, ValidationDescription right) {

		Type leftType = getType(left);
		Type rightType = getType(right);

		if (leftType != rightType) {
			return Integer.compare(leftType.getSortOrder(), rightType.getSortOrder());
		}

		// Empty references fall through to the string comparison below and compare as equal.
		if (leftType == Type.NULL || leftType == Type.NULLSOURCEREF) {
			return 0;
		}

		if (leftType == Type.NUMBERSOURCEREF) {
			// Compared as doubles, so "9" sorts before "10", and " 1" equals "1.0".
			return compareNumberStrings(left.getSourceRef(), right.getSourceRef());
		}

		// String references
		return left.getSourceRef().compareTo(right.getSourceRef());
	}

	private Type getType(ValidationDescription validationDescription) {
		if (validationDescription == null) {
			return Type.NULL;
		}
		if (validationDescription.getSourceRef() == null) {
			return Type.NULLSOURCEREF;
		}
		if (validationDescription.getSourceRef().isEmpty()) {
			return Type.EMPTYSOURCEREF;
		}

		if (isNumber(validationDescription.getSourceRef())) {
			return Type.NUMBERSOURCEREF;
		}

		return Type.STRINGSOURCEREF;
	}

	private boolean isNumber(String string) {
		try {
			// Double.parseDouble also accepts forms such as "1e3" or "NaN", which therefore count
			// as numeric references.
			Double.parseDouble(string.trim());
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	private int compareNumberStrings(String left, String right) {
		double leftNumber;
		double rightNumber;

		try {
			leftNumber = Double.parseDouble(left.trim());
		} catch (NumberFormatException e) {
			LOGGER.trace("Can not convert " + left + " to a number.", e);
			return -1;
		}

		try {
			rightNumber = Double.parseDouble(right.trim());
		} catch (NumberFormatException e) {
			LOGGER.trace("Can not convert " + right + " to a number.", e);
			return 1;
		}

		return Double.compare(leftNumber, rightNumber);
	}
}

/*
 * Orders descriptions by source reference in natural string order, placing null references before
 * all others.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Sorts error descriptions on source reference, leaving no/null source reference first
 */
public class SourceReferenceComparator implements Comparator<ValidationDescription> {

    @Override
	public int compare(final ValidationDescription left, final ValidationDescription right) {
		if (left.getSourceRef() == null) {
			return right.getSourceRef() == null ? 0 : -1;
		} else if (right.getSourceRef() == null) {
			return 1;
		}
		// Plain string order, so "10" sorts before "9".
		return left.getSourceRef().compareTo(right.getSourceRef());
	}
}

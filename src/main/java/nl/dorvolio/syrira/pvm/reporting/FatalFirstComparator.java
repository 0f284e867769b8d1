/*
 * Orders fatal descriptions before non-fatal ones and hands ties to an optional next comparator.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Sorts fatal error descriptions first, leaving ties to the next comparator if set
 */
public class FatalFirstComparator implements Comparator<ValidationDescription> {

    private Comparator<ValidationDescription> next;

    @Override
    public int compare(final ValidationDescription left, final ValidationDescription right) {
        // A null right description always sorts after left.
        if (right == null) {
            return -1;
        }

        int l = 0;
        int r = 0;
        if (left.isFatal()) {
            l = 1;
        }
        if (right.isFatal()) {
            r = 1;
        }
        // A fatal left and a non-fatal right give 0 - 1 = -1, so left sorts first; equal fatality
        // gives 0 and defers to next when it is set.
        final int c = r - l;
        return (next != null && c == 0) ? next.compare(left, right) : c;
    }

    public void setNext(final Comparator<ValidationDescription> next) {
        this.next = next;
    }
}

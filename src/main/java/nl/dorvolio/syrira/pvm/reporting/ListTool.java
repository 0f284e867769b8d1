package nl.dorvolio.syrira.pvm.reporting;

import java.util.Arrays;
import java.util.List;

/**
 * Helper to create a java {@link List} type object from an array.
 */
public class ListTool {

    /**
     * Creates a {@link List}.
     * @return a list.
     */
    public <V> List<V> createList(final V[] a) {
        // Arrays.asList returns a fixed-size list backed by the array. Element writes go through
        // to the array, and add or remove throws UnsupportedOperationException.
        return Arrays.asList(a);
    }

}

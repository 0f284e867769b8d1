package nl.syrira.core.util;

import java.util.Properties;
import java.util.Set;

/**
 * A copy of a set of properties without the keys that are filtered out, so that whoever reads or
 * changes the copy never sees or overwrites those keys.
 */
public class FilterableProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public FilterableProperties(Properties source, Set<String> filteredKeys) {
		for (String key : source.stringPropertyNames()) {
			if (!filteredKeys.contains(key)) {
				setProperty(key, source.getProperty(key));
			}
		}
	}
}

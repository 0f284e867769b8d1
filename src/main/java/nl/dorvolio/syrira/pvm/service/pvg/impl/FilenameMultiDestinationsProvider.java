/*
 * Picks destinations from keys at the start of the selected file's name. The name is split on
 * destSep, the leading parts that equal a configured key ignoring case are joined into an
 * underscore-enclosed prefix, and every map entry whose key occurs in that prefix is returned.
 * When nothing matches, the default destination is returned, or an unchecked exception is thrown
 * if no default is set.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilenameMultiDestinationsProvider implements DestinationsProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(FilenameMultiDestinationsProvider.class);

	private WizardState wizardState;
	private Map<String, Destination> destinations = new HashMap<>();
	private Destination defaultDestination = null;
	/**
	 * Used as a regex by String.split; the prefix built from the parts always uses underscores,
	 * whatever this separator is.
	 */
	private String destSep = "_";

	@Override
	public Collection<Destination> findDestinations() {
		return selectDestinations(destinations, wizardState.getSelectedFile().getName());
	}
   
    protected List<Destination> selectDestinations(Map<String, Destination> destinations, String filename) {
        List<Destination> keyed = new ArrayList<>(destinations.size());
        String prefix = keysInName(filename);
        // The result order follows HashMap iteration, not the order of the keys in the file name.
        for (Map.Entry<String, Destination> pair : destinations.entrySet()) {
            if ( match(pair.getKey(), prefix) ) keyed.add(pair.getValue());
        }
        if ( keyed.isEmpty() ) {
            LOGGER.debug("File name " + filename + " did not provide destination keys.");
            return fallbackNoKeyedDestination(filename);
        }
        return keyed;
    }

    private String keysInName(String name) {
                LOGGER.debug("Inspecting file name: " + name);
        StringBuilder buf = new StringBuilder();
        String[] parts = name.split(destSep);
        Set<String> lowerCaseKeys = new HashSet<>();
        for ( String s : destinations.keySet() ) {
            lowerCaseKeys.add(s.toLowerCase());
        }
        for ( String elt : parts ) {
            // Scanning stops at the first part that is not a key: with keys AB and CD,
            // "ab_cd_report.xml" yields "_ab_cd_", while "report_ab.xml" yields just "_".
            if ( !lowerCaseKeys.contains(elt.toLowerCase()) ) break;
            buf.append("_");
            buf.append(elt);
        }
        // The closing underscore lets the last key match the "_key_" pattern used in match.
        buf.append("_");
                LOGGER.debug("Destination keys found: " + buf.toString());
        return buf.toString();
    }

    protected boolean match(String key, String name) {
        // The key is inserted into the regex as is, and (?i) makes the comparison ignore case.
        return name.matches("(?i).*_" + key + "_.*");
    }

	protected List<Destination> fallbackNoKeyedDestination(String filename) {
	    if (defaultDestination == null) {
			// Unchecked, so it passes through BasePvgService, which catches only
			// TechErrorException.
			throw new FilenameDoesNotProvideValidDestinationException(filename);
		}
		return Collections.singletonList(defaultDestination);
	}

	public void setWizardState(WizardState wizardState) {
		this.wizardState = wizardState;
	}

	public void setDestinations(Map<String, Destination> destinations) {
		this.destinations = destinations;
	}

	public void setDefaultDestination(Destination defaultDestination) {
		this.defaultDestination = defaultDestination;
	}

	public void setDestSep(String destSep) {
		this.destSep = destSep;
	}

	protected static class FilenameDoesNotProvideValidDestinationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public FilenameDoesNotProvideValidDestinationException(String filename) {
			super(String.format("No valid destination in '%s'", filename));
		}
	}
}

/*
 * Keeps the list of destinations read from destinations.properties, where entry n is stored under
 * the keys n.name, n.descr, n.editable and n.checked, and writes it back in the same form. load
 * builds both the full list and a separate list of the checked entries. hasNextChecked and
 * nextChecked walk that checked list with a shared cursor.
 */
package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data in Destinations is based on the destinations.properties file.
 */
public class Destinations {
    public static String DESTINATIONS_FILENAME = "destinations.properties";
    private static final Logger LOGGER = LoggerFactory.getLogger(Destinations.class);

    private List<Destination> allDestinations;
    /**
     * Snapshot of the checked entries taken by load; later setChecked calls do not change it.
     */
    private List<Destination> checkedDestinations;
    /**
     * Cursor into checkedDestinations, set to 0 by load and reset.
     */
    private int curIndex;
    private PropertiesUtil propertiesUtil;

    public Destinations() {
        reset();
    }

    /**
     * Returns false and leaves the current lists untouched when the file cannot be loaded.
     */
    public boolean load() {
        Properties props = propertiesUtil.loadProperties(DESTINATIONS_FILENAME);
        if (props == null) {
            return false;
        }
        allDestinations.clear();
        checkedDestinations.clear();
        curIndex = 0;
        Destination dest;
        // Reads indices 1, 2, 3 and so on until the first missing name, so a gap ends the list:
        // with keys 1, 2 and 4, only two entries load.
        for (int index = 1; (dest = readDestination(index, props)) != null; index++) {
            allDestinations.add(dest);
            if (dest.isChecked())
                checkedDestinations.add(dest);
        }
        return true;
    }

    /**
     * Writes destinations data back to the destinations.properties file.
     */
    public void save() {
        Properties props = new Properties();
        // Keys are 1-based, as readDestination expects, so a saved file loads back in the same
        // order.
        for (int i = 0; i < allDestinations.size(); i++) {
            Destination d = allDestinations.get(i);
            props.put((i + 1) + ".name", d.getName());
            props.put((i + 1) + ".descr", d.getDescription());
            props.put((i + 1) + ".editable", String.valueOf(d.isEditable()));
            props.put((i + 1) + ".checked", String.valueOf(d.isChecked()));
        }
        File destinations = propertiesUtil.getPropertyFile(DESTINATIONS_FILENAME);
        try (FileWriter destProps = new FileWriter(destinations)) {
            props.store(destProps, "Updated by PVM wizard");
        } catch (IOException e) {
            // A write failure is logged as an error; the caller gets no signal.
            LOGGER.error("Error during writing of {} file.", destinations, e);
        }
    }

    private Destination readDestination(int index, Properties props) {
        Destination d = null;
        String keyName = index + ".name";
        if (props.containsKey(keyName)) {
            d = new Destination();
            d.setName(props.getProperty(keyName));
            d.setDescription(props.getProperty(index + ".descr", ""));
            // Missing flags default to editable and unchecked; a missing description becomes
            // empty.
            d.setEditable(Boolean.parseBoolean(props.getProperty(index + ".editable", "true")));
            d.setChecked(Boolean.parseBoolean(props.getProperty(index + ".checked", "false")));
        }
        return d;
    }

    public boolean hasNextChecked() {
        return curIndex < checkedDestinations.size();
    }

    /**
     * Precondition: hasNextChecked is true, otherwise get throws IndexOutOfBoundsException.
     */
    public Destination nextChecked() {
        Destination destination = checkedDestinations.get(curIndex);
        curIndex++;
        return destination;
    }

    /**
     * Replaces both lists with new empty ones rather than clearing them, so lists obtained earlier
     * keep their contents.
     */
    public void reset() {
        curIndex = 0;
        allDestinations = new ArrayList<>();
        checkedDestinations = new ArrayList<>();
    }

    public int size() {
        return allDestinations.size();
    }
    /**
     * Returns the list of all destinations
     *  
     * @return unmodifiable list of all Destination's.
     */
    public List<Destination> getAllDestinations() {
        // The view reflects later loads into the same list, but not the new list set by reset or
        // setDestinations.
        return Collections.unmodifiableList(allDestinations);
    }

    /**
     * Returns the specific Destination at index
     * 
     * @return Destination or null, if not existing
     */
    public Destination get(int index) {
        if (index >= 0 && index < size())
            return allDestinations.get(index);
        return null;
    }

    /**
     * Sets the state of the checkbox of a specific Destination referred by rowIndex
     */
    public void setChecked(int rowIndex, boolean checked) {
         if (rowIndex >= 0 && rowIndex < size()) {
            allDestinations.get(rowIndex).setChecked(checked);
         }   
    }


    /**
     * Replaces only the full list; the checked list and the cursor keep their previous state.
     */
    public void setDestinations(List<Destination> allDestinations) {
        this.allDestinations = allDestinations;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }
}

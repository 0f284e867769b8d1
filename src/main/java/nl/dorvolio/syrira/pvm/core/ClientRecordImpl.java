package nl.dorvolio.syrira.pvm.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One client record as the parsers deliver it: the identifying values by label, which the
 * pseudonymiser turns into pseudonyms and then removes, and the data fields, which go to the
 * medical data file. {@link #iterator()} iterates the data fields as name/value entries in input
 * order.
 */
public class ClientRecordImpl implements ClientRecord {

	private final String sourceRef;
	private final Map<String, String> identity = new LinkedHashMap<>();
	private final Map<String, String> data = new LinkedHashMap<>();
	private int linkNumber;

	/**
	 * @param sourceRef line (record files) or record number (XML) of the record in the input
	 */
	public ClientRecordImpl(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	/**
	 * The usable identifying values by label; the pseudonymiser clears it once the pseudonyms are
	 * made.
	 */
	public Map<String, String> getIdentity() {
		return identity;
	}

	public void putIdentity(String label, String value) {
		identity.put(label, value);
	}

	public void putData(String name, String value) {
		data.put(name, value);
	}

	/**
	 * The number that links the record's pseudonyms to its medical data, given after shuffling.
	 */
	public int getLinkNumber() {
		return linkNumber;
	}

	public void setLinkNumber(int linkNumber) {
		this.linkNumber = linkNumber;
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		return data.entrySet().iterator();
	}
}

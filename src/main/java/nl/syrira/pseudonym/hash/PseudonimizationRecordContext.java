package nl.syrira.pseudonym.hash;

import java.util.Collections;
import java.util.Map;

/**
 * What a {@link PseudonimizationRecordContextValidator} gets to see of one record: where it came
 * from in the input and its identifying values by label.
 */
public class PseudonimizationRecordContext {

	private final String sourceRef;
	private final Map<String, String> identity;

	public PseudonimizationRecordContext(String sourceRef, Map<String, String> identity) {
		this.sourceRef = sourceRef;
		this.identity = Collections.unmodifiableMap(identity);
	}

	/**
	 * Line (record files) or record number (XML) of the record in the input.
	 */
	public String getSourceRef() {
		return sourceRef;
	}

	/**
	 * The usable identifying values of the record, by label, in input order.
	 */
	public Map<String, String> getIdentity() {
		return identity;
	}
}

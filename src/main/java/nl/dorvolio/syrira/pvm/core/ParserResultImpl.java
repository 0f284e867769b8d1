package nl.dorvolio.syrira.pvm.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.dorvolio.syrira.pvm.reporting.DefaultProcessingResult;

/**
 * The result of one run: the errors and pseudonym counts of {@link DefaultProcessingResult} (so
 * it is also the run's ProcessingResult and report contributor), the start and end record, the
 * client records of the current chunk and the counters that span all chunks.
 */
public class ParserResultImpl extends DefaultProcessingResult implements ParserResult<ClientRecordImpl> {

	private Object startRecord;
	private Object endRecord;
	private List<ClientRecordImpl> clientRecords = new ArrayList<>();
	private String codeZorgkantoor;
	private int clientRecordCount = 0;
	private int lineCount = 0;
	private final SortedMap<Integer, PseudomizationDescriptionSummary> pseudonymSummaries = new TreeMap<>();

	@Override
	public Object getStartRecord() {
		return startRecord;
	}

	@Override
	public void setStartRecord(Object record) {
		this.startRecord = record;
	}

	@Override
	public Object getEndRecord() {
		return endRecord;
	}

	@Override
	public void setEndRecord(Object record) {
		this.endRecord = record;
	}

	@Override
	public List<ClientRecordImpl> getClientRecords() {
		return clientRecords;
	}

	@Override
	public void setClientRecords(List<ClientRecordImpl> records) {
		this.clientRecords = records;
	}

	@Override
	public void addClientRecord(ClientRecordImpl record) {
		clientRecords.add(record);
		clientRecordCount++;
	}

	/**
	 * Client records added in this run, disposed ones included.
	 */
	public int getClientRecordCount() {
		return clientRecordCount;
	}

	/**
	 * Counts one more line (or record) read from the input and returns its number, 1 for the first;
	 * the count goes on across chunks.
	 */
	public int nextLineNumber() {
		return ++lineCount;
	}

	/**
	 * Counts a generated or an empty pseudonym, in total and per pseudonym number.
	 */
	@Override
	public void addPseudonym(PseudomizationDescription pseudonym) {
		PseudomizationDescriptionSummary summary = pseudonymSummaries.computeIfAbsent(pseudonym.getPseudonymNo(),
				PseudomizationDescriptionSummary::new);
		if (pseudonym.isSuccess()) {
			addGeneratedPseudonym();
			summary.incrementSuccessCount();
		} else {
			addEmptyPseudonym();
			summary.incrementFailureCount();
		}
	}

	/**
	 * Iterates the {@link PseudomizationDescriptionSummary} per pseudonym number.
	 */
	@Override
	public Iterator iterPseudonyms() {
		return pseudonymSummaries.values().iterator();
	}

	@Override
	public void addFatalErrorDesc(ValidationDescription validDesc) {
		validDesc.setFatal(true);
		addErrorDesc(validDesc);
	}

	@Override
	public void setCodeZorgkantoor(String code) {
		this.codeZorgkantoor = code;
	}

	@Override
	public String getCodeZorgkantoor() {
		return codeZorgkantoor;
	}

	/**
	 * Drops the client records of the chunk; errors, counters and the start and end record stay.
	 */
	@Override
	public void dispose() {
		clientRecords.clear();
	}

	@Override
	public void fatalDispose() {
		clientRecords.clear();
		startRecord = null;
		endRecord = null;
	}
}

package nl.dorvolio.syrira.pvm.service.streamiterator;

/**
 * Records end with a line feed (a CR before it stays in the record); a chunk holds
 * {@code recordsPerChunk} records. With 0 the whole file is one chunk, as the XML input needs.
 * The count goes on from one input file to the next, so the first chunk of a later file may hold
 * fewer records (or none); every chunk still holds whole records.
 */
public class RecordCountChunkSizeResolver implements StreamChunkSizeResolver {

	private static final byte[] SEPARATOR = { '\n' };

	private int recordsPerChunk = 0;

	private int recordsInChunk = 0;

	@Override
	public boolean endOfChunk(byte[] bytes) {
		// The record that ends a chunk is the first one of the next, so it is counted there.
		if (recordsPerChunk > 0 && ++recordsInChunk > recordsPerChunk) {
			recordsInChunk = 1;
			return true;
		}
		return false;
	}

	@Override
	public byte[] getRecordSeparator() {
		return SEPARATOR;
	}

	public void setRecordsPerChunk(int recordsPerChunk) {
		this.recordsPerChunk = recordsPerChunk;
	}
}

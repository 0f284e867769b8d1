/*
 * Gives the record separator bytes and decides whether a record ends a chunk.
 */
package nl.dorvolio.syrira.pvm.service.streamiterator;

public interface StreamChunkSizeResolver {

	boolean endOfChunk(byte[] bytes);
	
	byte[] getRecordSeparator();

}

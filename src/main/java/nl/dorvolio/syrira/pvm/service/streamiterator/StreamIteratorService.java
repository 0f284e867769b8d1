package nl.dorvolio.syrira.pvm.service.streamiterator;

import java.io.File;
import java.io.InputStream;

public interface StreamIteratorService extends Iterable<InputStream> {

	/**
	 * Bytes read so far divided by 1024, rounded down.
	 */
	int getKiloBytes();

	/**
	 * Sets the file to use as input file.
	 * @param inputFile huge file
	 */
	void setInputFile(File inputFile);
	
}

package nl.dorvolio.syrira.pvm.service.medicaldata;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ClientRecord;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;

/**
 * Responsible for converting the client records to a file (format depends on
 * implementation) & encrypting that file.
 * 
 */
public interface MedicalDataService {
	/**
	 * 1. convert the the client records to a file 2. encrypt file using public
	 * secure group certificate 3. create PVM properties files from config
	 * (pvmConfig)
	 * 
	 * @throws TechErrorException
	 */
	public void generateMedicalDataFile(ParserResult result, ProgressTracker progressTracker) throws TechErrorException;

	/**
	 * Some clean up work can be performed depending on the medical format being
	 * built.
	 */
	public void finish(final ParserResult<ClientRecord> result);
	
	/**
	 * Clean up as needed, release resources.
	 */
	public void close();
	
}

package nl.dorvolio.syrira.pvm;

import java.util.Date;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Result of processing a file.
 */
public interface ProcessingResult {

	/**
	 * Voeg een foutbericht toe.
	 * 
	 * @param description
	 * 		het object met een foutbericht
	 */
	public void addErrorDesc(ValidationDescription description);

	/**
	 * Sets the application name.
	 * 
	 * @param appName
	 * 		application name
	 */
	public void setAppName(String appName);

	/**
	 * Set het datum/tijd bij de start van de verwerking.
	 * 
	 * @param startProcessingDate
	 * 		start datum/tijd
	 */
	public void setStartProcessingDate(Date startProcessingDate);

	/**
	 * Set het datum/tijd bij het einde van de verwerking.
	 * 
	 * @param endProcessingDate
	 * 		het einde datum/tijd
	 */
	public void setEndProcessingDate(Date endProcessingDate);

	/**
	 * Set het resultaat van het verzenden.
	 * 
	 * @param sendingResult
	 * 		resultaat
	 */
	public void setSendingResult(int sendingResult);

	/**
	 * Set the application version.
	 * 
	 * @param pvmVersion
	 * 		application version
	 */
	public void setPvmVersion(String pvmVersion);

	/**
	 * true of er een fout is.
	 * 
	 * @return true of er een fout is
	 */
	public boolean isThereAnyError();

	/**
	 * Returns true if there is at least one fatal error.
	 * 
	 * @return
	 * 		true or false
	 */
	public boolean isThereAnyFatalError();

	/**
	 * Counts an empty pseudonym.
	 */
	public void addEmptyPseudonym();

	/**
	 * Counts a generated pseudonym.
	 */
	public void addGeneratedPseudonym();
	
	/**
	 * Returns the generated pseudonym count.
	 *
	 */
	public long getGeneratedPseudonymCount();
	
	/**
	 * Returns the empty pseudonym count.
	 *
	 */
	public long getEmptyPseudonymCount();

	/**
	 * Optional support; does nothing by default.
	 * 
	 * @param key
	 * 		header property key
	 * @param value
	 * 		header property value
	 */
	default public void addHeaderProperty(String key, String value) {
	}

}

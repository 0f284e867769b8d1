package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.InputStream;
import java.time.LocalDateTime;

/**
 * A server resource within the SyriRa system, downloaded from the Repository
 * server. Each resource has its own version and validity period.
 */
public interface SyriRaServerResource {
	
	/**
	 * Loads the data from an input stream.
	 * @param stream to read
	 * @param format expected format
	 * @return amount of entries read from the input stream
	 */
	int loadData(InputStream stream, String format) throws Exception;
	
	/**
	 * Provides the URL to use to download the resource from, or <code>null</code> if no
	 * download is needed.
	 */
	public String getUpdateUrl();
	
	/**
	 * Provides the version of this resource.
	 */
	public String getVersion();
	
	/**
	 * The date/time from which the resource needs to be valid in order to be used. Must
	 * always return <code>null</code> or <code>LocalDateTime.MIN</code> if no floor needs
	 * to be enabled.
	 */
	LocalDateTime getValidFrom();
	
	/**
	 * The date/time after the resource is considered invalid. Must always
	 * return <code>null</code> or <code>LocalDateTime.MAX</code> if no ceiling needs
	 * to be enabled.
	 */
	LocalDateTime getInvalidAfter();
	

	/**
	 * String containing information about the SyriRa resource.
	 */
	String getInformationString();
	
}

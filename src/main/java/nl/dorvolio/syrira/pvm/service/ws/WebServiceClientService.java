package nl.dorvolio.syrira.pvm.service.ws;

import java.io.File;
import java.util.List;

public interface WebServiceClientService {

	/**
	 * Start the client service. Before starting, it will check if the application is not blocked. The blocked status
	 * for the client is read from the binary file. After the check, the activation code view is opened to get the
	 * activation code and the client code. These codes are in turn used to connect (see the connect method).
	 * 
	 * If the client is not yet connected, there could be several reasons:
	 * - the client has no connection to the server.
	 * - the client has entered an non existing route or an inactive route.
	 * An in case no connection could be established, and the application is not initialised, the application stops.
	 * Furthermore, the number of tries is counted, and a message is shown with the number of tries left. If all tries
	 * have been used, the application will be blocked, so it can not be started again.
	 * 
	 */
	public void startup();

	/**
	 * Checks whether the client code in the binary file is correct and valid. This is done by sending a update request
	 * to the server. This request contains the version of the current configuration. If the request fails, it is
	 * tried again. If not all tries have yet been used, a message is shown with the number of tries left. Otherwise,
	 * the application will be blocked.
	 * 
	 * @return a list of files to be updated, or null if no configuration could be read
	 */
	public List<String> checkClientCode();

	/**
	 * Set the zip file that will contain the updates.
	 */
	public void setUpdateZip(File updateZip);

	public void setDefaultUri(String defaultUri);

	public void setConsoleApp(boolean consoleApp);
}

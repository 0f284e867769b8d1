package nl.dorvolio.syrira.pvm;

import java.util.Properties;

/**
 * A class that implements this interface and which has been bound by the binding
 * method in the context configurer will receive the new properties when they
 * are reinitialized. It can then update its properties accordingly.
 * 
 *
 */
public interface PropertiesChangedListener {

	/**
	 * Is called by the context configurer when a client can be updated with the new properties.
	 * @param newProperties
	 *            the new properties
	 */
	public void notifyNewProperties(Properties newProperties);

}

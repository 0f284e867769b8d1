/*
 * Loads property sets through PropertiesUtil and passes each through a password-decrypting
 * configurer before returning it. The configurer is built and initialised once in the constructor,
 * and any failure there is rethrown unchecked so no half-built loader exists.
 */
package nl.dorvolio.syrira.pvm.util;

import java.util.Properties;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;

public class PropertiesLoader {
	
	public static String INTERNAL_PROPERTIES = "META-INF/internal.properties";
	public static String PVM_PROPERTIES = "pvm.properties";
	
	private PasswordDecryptingPropertyPlaceholderConfigurer propertyDecrypter;
	private PropertiesUtil propertiesUtil;

	public PropertiesLoader(){
		try{
			propertyDecrypter = new PasswordDecryptingPropertyPlaceholderConfigurer();
			propertyDecrypter.afterPropertiesSet();
			propertiesUtil = new PropertiesUtil();
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public Properties getUserProperties(){
		// Passing null makes PropertiesUtil fall back to user.properties and reuse its session
		// cache after the first load.
		return decrypt(propertiesUtil.loadUserProperties(null));
	}
	
	public Properties getInternalProperties(){
		return loadAndDecryptProperties(INTERNAL_PROPERTIES);
	}
	
	public Properties getPvmProperties() {
		return loadAndDecryptProperties(PVM_PROPERTIES);
	}
		
	private Properties loadAndDecryptProperties(String fileName) {
		return decrypt(propertiesUtil.loadProperties(fileName));
	}
	
	
	private Properties decrypt(Properties properties){
		// Values are converted in place, so the returned object is the same one that was loaded.
		propertyDecrypter.convertProperties(properties);
		return properties;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

}

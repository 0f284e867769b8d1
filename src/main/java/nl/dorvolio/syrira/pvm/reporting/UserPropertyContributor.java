package nl.dorvolio.syrira.pvm.reporting;

import java.util.Map;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

/**
 * Simply reads a property from the user properties and adds it to the report context.
 */
public class UserPropertyContributor implements ReportContributor {

    // key under which the contribution is stored in the context.
	private String key;
	// the name of the property that should be retrieved
    private String propertyName;
    private PropertiesUtil propertiesUtil;

	@Override
	public String addContribution(final Map<String, Object> reportContext) {
	    // Loaded on every contribution. No copy is kept in this class.
	    final Properties userProperties = propertiesUtil.loadProperties(PropertiesUtil.USER_PROPERTIES);
		// A missing property stores null under key, replacing any earlier value there.
		reportContext.put(key, userProperties.getProperty(propertyName));
		// The context key doubles as the contribution name.
		return key;
	}

	/**
	 * See {@link #addContribution(Map)}
	 * @param key
	 */
    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * See {@link #addContribution(Map)}
     * @param propertyName
     */
	public void setPropertyName(final String propertyName) {
		this.propertyName = propertyName;
	}

	public void setPropertiesUtil(final PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

}

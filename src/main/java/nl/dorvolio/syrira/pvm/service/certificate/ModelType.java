package nl.dorvolio.syrira.pvm.service.certificate;

/**
 * types of models available.
 */
public enum ModelType {
	/**
	 * Renaming a constant changes its name() text and what valueOf() accepts.
	 */
	NAME, DEPARTMENT, ADDRESS, ZIPCODE, CITY, EMAIL_ADDRESS, 
	ACTIVATION_CODE, PASSWORD, ROUTE_SPECIFIC
}

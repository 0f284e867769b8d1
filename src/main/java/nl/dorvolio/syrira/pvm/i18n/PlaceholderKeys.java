/*
 * Holds the key strings under which placeholder values are stored with
 * ITranslator.setPlaceholderValue and looked up in language texts. The keys cover the application,
 * the input file, dates and the certificate.
 */
package nl.dorvolio.syrira.pvm.i18n;

public class PlaceholderKeys {
	/* These constants define the keys that can be used in language strings.
	 * The placeholders in the string will be substituted with their respective
	 * values.
	 */
	public static final String APP_VERSION = "app.version";	
	/**
	 * URL-encoded variants are separate keys, so each form has to be set on its own.
	 */
	public static final String APP_VERSION_URLENCODED = "app.version.urlencoded";
	public static final String APP_NAME = "app.name";
	public static final String APP_NAME_URLENCODED = "app.name.urlencoded";
	public static final String WORKING_DIR_PATH = "working.dir.path";		

	public static final String INPUT_FILE_NAME = "input.file.name";
	public static final String INPUT_FILE_EXTENSION = "input.file.extension";
	public static final String INPUT_FILE_DATE = "input.file.date";
	public static final String INPUT_FILE_PATH = "input.file.path";
	public static final String DATE_TODAY = "date.today";
	public static final String CERTIFICATE_VALIDITY_ENDDATE = "certificate.validity.endDate";
	public static final String CERTIFICATE_VALIDITY_STARTDATE = "certificate.validity.startDate";
	public static final String CERTIFICATE_VALIDITY_DAYS_REMAINING = "certificate.validity.days.remaining";
	public static final String CERTIFICATE_ISSUER = "certificate.issuer";	
	/**
	 * Keys match exactly as written, including case: this one ends in urlEncoded while the
	 * application variants end in urlencoded.
	 */
	public static final String CERTIFICATE_ISSUER_URLENCODED = "certificate.issuer.urlEncoded";	
	/**
	 * The key string contains input even though the constant name does not; only the string value
	 * is matched.
	 */
	public static final String CERTIFICATE_FILE_PATH = "certificate.input.file.path";


}

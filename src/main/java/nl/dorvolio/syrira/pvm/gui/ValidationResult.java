package nl.dorvolio.syrira.pvm.gui;

/**
 * Constants for Validation Results: whether or not there were errors.
 * <br>NB: This is not an enum!<br>
 * E.g. used in: {@link HistoryData}
 */
public class ValidationResult {

	/**
	 * Entry was never validated.
	 */
	public static final int ENTRY_UNDEFINED = 0;

	/**
	 * No errors, message was validated against the schema successfully.
	 */
	public static final int ENTRY_NOERRORS = 1;

	/**
	 * Only Non-fatal errors occurred, message could be sent
	 */
	public static final int ENTRY_NONFATALERRORS = 2;

	/**
	 * Indeed there were fatal errors that have to be addressed before resending.
	 */
	public static final int ENTRY_FATALERRORS = 3;

	/**
	 * A technical exception occurred during the validation of a message
	 */
	public static final int ENTRY_TECHNICALPROBLEM = 4;

	/**
	 * No report data!
	 */
	public static final int ENTRY_NOREPORT = 5;

	/**
	 * The validation request was never made, user probably decided against it
	 */
	public static final int ENTRY_NOT_PROCESSED = 6;
}

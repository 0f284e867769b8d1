package nl.dorvolio.syrira.pvm.gui;

/**
 * Constants for Sending Results, whether or not there were errors.<br>
 * E.g. used in: {@link HistoryData}
 */
public class SendingResult {

	/**
	 * An entry that was not yet processed.
	 */
	public static final int ENTRY_PENDING = 0;
	
	/**
	 * No errors, message was sent fine.
	 */
	public static final int ENTRY_NOERRORS = 1;
	
	/**
	 * A non-specified sending problem.
	 */
	public static final int ENTRY_PROBLEMSSENDING = 2;

	/**
	 * Indeed there were fatal errors that have to be addressed before resending.
	 */
	public static final int ENTRY_FATALERRORS = 3;
	
	/**
	 * A technical exception occurred
	 */
	public static final int ENTRY_TECHNICALPROBLEM = 4;
	
	/**
	 * The sending request was never made, user probably decided against it
	 */
	public static final int ENTRY_NOT_SENT = 5;
	
	/**
	 * When a sending cycle was interrupted, mark the unsent message with this
	 */
	public static final int ENTRY_ABORTED = 6;
}

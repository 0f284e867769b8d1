package nl.dorvolio.syrira.pvm.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple data class for the description of a violation of validation rules.
 * For example, used in the creation of a list of validation results with content, error
 * message and field ref of a field that fails validation.<br>
 * For some validation cases, it is also possible to have both a sourceRef and an additionalSourceRef,
 * for instance, in XSD validation. In that case, the sourceRef refers to the line, and the additionalSourceRef
 * to column.
 */
public class ValidationDescription {

	/**
	 * Used only to log, at debug level, a sourceRef that is not a number.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationDescription.class);
	
	private int code;
	private String field;
	private String errorMsg;
	private String content;
	private String sourceRef;
	private boolean fatal;
	private String additionalSourceRef;
	
	/**
	 * Returns a unique identification code for this validation rule
	 * <br><strong>WARNING</strong>: code numbers are <strong>rule-specific</strong>,
	 * NOT Globally unique!
	 * 
	 * @return
	 * - A unique code number for this validation rule, combine with the field name
	 * to get some clues as to what failed etc.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the tag content of the element causing the error.
	 *
	 * @return
	 * - Tag content as the String that caused the error
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Returns the internationalized error msg with this rule.
	 *
	 * @return
	 * - Error message in English, associated with the validation rule error
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * The field that failed validation. Its meaning is context dependent:
	 * - Either the XML element name that failed internally, as given by the message matcher.
	 * - The named parameter of the request to validate, as given
	 *   by the send/URL parameter.
	 * - It can also be the name of a field that is used on a screen that calls for validation.
	 *   Again, Code context is essential here.
	 *   
	 * @return
	 * - Field name that was the cause of the error
	 */
	public String getField() {
		return field;
	}
	

	/**
	 * The field that was the source of the error. Its meaning is context dependent:
	 * - Either the line number of the XML message that caused the error, if applicable
	 *   (up to the validating engine).
	 *   or
	 * - The character index of the "name" string, if applicable 
	 *   (check the string length against content size and create an index from that)
	 *   It can also be the name of a field that is used on a screen that calls for validation.
	 *   Again, Code context is essential here.
	 *
	 * @return
	 * - String representation of the source of the error
	 */
	public String getSourceRef() {
		return sourceRef;
	}
	
	/**
	 * Parses sourceRef as a line number; null or non-numeric text (e.g. "12:5") gives 0 instead of
	 * an exception, so 0 also means "no line".
	 */
	public int getLineNumber() {
		try {
			return Integer.parseInt(sourceRef);
		} catch (RuntimeException rte) {
			LOGGER.debug("Could not parse as int: " + sourceRef, rte);
			return 0;
		}
	}
	
	/**
	 * fatal is the only value that can change after construction.
	 */
	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}
	
	public boolean isFatal() {
		return fatal;
	}
	
	public String getAdditionalSourceRef() {
		return additionalSourceRef;
	}
	
	@Override
	public String toString() {
		// Puts each value on its own indented line after a "ValidationDesc:" header; fatal is not
		// included.
		return new StringBuilder("\nValidationDesc:").append("\n    code: " + code)
		        .append("\n    field: " + field)
		        .append("\n    errorMsg: " + errorMsg)
		        .append("\n    content: " + content)
		        .append("\n    sourceRef: " + sourceRef)
		        .append("\n    additionalSourceRef: " + additionalSourceRef)
		        .toString();
	}

	/**
	 * Stores the line number as its decimal text (42 becomes "42"), so getLineNumber returns it
	 * unchanged; the entry is non-fatal and has no additional source ref.
	 */
	public ValidationDescription(int code, String field, String errorMsg,
	        String content, int lineNumber) {
		this(code, field, errorMsg, content, "" + lineNumber, false, null);
	}

	/**
	 * Stores every argument as given with no checks; null field, message, content or refs are kept
	 * and shown as "null" by toString.
	 */
	public ValidationDescription(int code, String field, String errorMsg, String content,
	        String sourceRef, boolean fatal, String additionalSourceRef) {
		this.code = code;
		this.field = field;
		this.errorMsg = errorMsg;
		this.content = content;
		this.sourceRef = sourceRef;
		this.fatal = fatal;
		this.additionalSourceRef = additionalSourceRef;
	}
}

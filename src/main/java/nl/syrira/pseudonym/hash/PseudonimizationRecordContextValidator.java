package nl.syrira.pseudonym.hash;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;

/**
 * A check that the pseudonymiser runs around and on every record of a file. Each method returns
 * null when all is well, otherwise the finding (fatal or not) that goes into the file's result.
 */
public interface PseudonimizationRecordContextValidator {

	/**
	 * The factory to create findings with; set before the first record.
	 */
	void setValidationDescriptionFactory(ValidationDescriptionFactory factory);

	/**
	 * Called once per file, before the first record is pseudonymised.
	 */
	ValidationDescription beforeFirstRecord();

	/**
	 * Called for every record, before its pseudonyms are made.
	 */
	ValidationDescription validate(PseudonimizationRecordContext context);

	/**
	 * Called once per file, after the last record.
	 */
	ValidationDescription afterLastRecord();
}

package nl.dorvolio.syrira.pvm.service.controller;

/**
 * A fix-up that PostfixActionPvmFileProcessor runs before its delegate processes the selected
 * file.
 */
public interface PostfixAction {

	/**
	 * Applies the fix-up.
	 */
	void fix();
}

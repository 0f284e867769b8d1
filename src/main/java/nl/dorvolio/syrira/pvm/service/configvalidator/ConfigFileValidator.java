package nl.dorvolio.syrira.pvm.service.configvalidator;

import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Validates the pvm configuration.
 *
 */
public interface ConfigFileValidator {


	/**
	 * Check if methods exists in pvm properties files
	 * 
	 * @param translator i18n translator
	 * @param requiredTranslatorKeys list of keys that must exist
	 * @throws ConfigValidationException in case of missing properties
	 */
	public void validate(final ITranslator translator, final RequiredTranslatorKeys requiredTranslatorKeys) throws ConfigValidationException;
	
	/**
	 * Check if all methods are valid

	 * @param pvmConfig pvm config
	 * @throws ConfigValidationException in case of missing properties
	 */
	public void validatePvmConfig(PvmConfig pvmConfig) throws ConfigValidationException;
	

}

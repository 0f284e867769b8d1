package nl.dorvolio.syrira.pvm.service.validator;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * Checks the user's certificate (a keystore file and its password).
 */
public interface CertificateValidator {

	/**
	 * @return null when the certificate passes, else what is wrong with it
	 */
	ValidationDescription validate(String certificatePath, String password);

	/**
	 * The result of the last failing validate call, or null.
	 */
	ValidationDescription getValidationError();
}

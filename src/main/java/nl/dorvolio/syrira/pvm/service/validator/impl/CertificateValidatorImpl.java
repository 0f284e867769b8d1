/*
 * Runs the configured validators in list order with the same path and password and stops at the
 * first one that returns a description. That description is stored for getValidationError and
 * returned; null means every validator passed. The stored error is cleared and the path is
 * published as a translator placeholder before any validator runs, so their messages can include
 * it. Both translator and validators must be set before validate is called.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.util.List;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

/**
 * 
 * This validator will run other validators in order of configuration.
 * 
 *
 */
public class CertificateValidatorImpl implements CertificateValidator
{
	private ITranslator translator;

	private List<CertificateValidator> validators;

	private ValidationDescription validationError = null;

	@Override
	public ValidationDescription validate(String certificatePath, String password)
	{
		// Cleared first so a passing run does not leave the previous run's error visible.
		validationError = null;
		
		// Make sure the information to translate is available before validation.
		translator.setPlaceholderValue("certificate.input.file.path", certificatePath);

		for (CertificateValidator eachValidator : validators)
		{
			ValidationDescription validationError = eachValidator.validate(certificatePath, password);
			if (validationError != null)
			{
				this.validationError = validationError;
				return validationError;
			}
		}
		return null;
	}

	@Override
	public ValidationDescription getValidationError()
	{
		return validationError;
	}
	
	public void setValidators(List<CertificateValidator> validators)
	{
		this.validators = validators;
	}

	public void setTranslator(ITranslator translator)
	{
		this.translator = translator;
	}
}

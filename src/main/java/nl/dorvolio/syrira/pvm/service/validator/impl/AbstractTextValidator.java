package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.pvm.service.validator.TextValidator;

/**
 * Keeps the parameter and the error message of a text validator.
 */
public abstract class AbstractTextValidator implements TextValidator {

	private String parameter;
	private String errorMessage;

	public String getParameter() {
		return parameter;
	}

	@Override
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

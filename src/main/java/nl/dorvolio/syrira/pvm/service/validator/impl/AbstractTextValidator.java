package nl.dorvolio.syrira.pvm.service.validator.impl;

import org.apache.commons.lang3.StringUtils;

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
		onParameterSet();
	}

	/**
	 * Called after each setParameter, for validators that derive their settings from it.
	 */
	protected void onParameterSet() {
	}

	/**
	 * True for null, empty or blank input.
	 */
	protected boolean isEmpty(String input) {
		return StringUtils.isBlank(input);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

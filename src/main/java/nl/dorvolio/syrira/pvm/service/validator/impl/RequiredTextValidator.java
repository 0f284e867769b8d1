package nl.dorvolio.syrira.pvm.service.validator.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * Fails on empty or blank input.
 */
public class RequiredTextValidator extends AbstractTextValidator {

	@Override
	public String validate(String input) {
		return StringUtils.isBlank(input) ? getErrorMessage() : null;
	}
}

package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Fails when non-empty input does not match the parameter, a regular expression, as a whole;
 * empty input is left to RequiredTextValidator.
 */
public class RegexpTextValidator extends AbstractTextValidator {

	private Pattern pattern;

	@Override
	public void setParameter(String parameter) {
		super.setParameter(parameter);
		pattern = parameter == null ? null : Pattern.compile(parameter);
	}

	@Override
	public String validate(String input) {
		if (StringUtils.isEmpty(input) || pattern == null || pattern.matcher(input).matches()) {
			return null;
		}
		return getErrorMessage();
	}
}

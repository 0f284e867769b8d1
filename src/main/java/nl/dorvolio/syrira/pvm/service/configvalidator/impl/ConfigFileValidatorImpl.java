/*
 * Checks that configuration values are present in two ways. validate looks up every key from the
 * RequiredTranslatorKeys enumeration through the translator and rejects text that is null, blank,
 * starts with "$" or equals the key in square brackets. validatePvmConfig calls each declared
 * PvmConfig method whose name starts with "get" on the given instance and rejects a result that is
 * null, blank or starts with "$". The first failing value stops the check with a
 * ConfigValidationException, and reflection or argument errors are wrapped in the same exception
 * type.
 */
package nl.dorvolio.syrira.pvm.service.configvalidator.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

/**
 * Service to validate whether configuration elements in the config file is
 * correct
 *
 */
public class ConfigFileValidatorImpl implements ConfigFileValidator {
	@Override
	public void validate(ITranslator translator,
			RequiredTranslatorKeys requiredTranslatorKeys)
			throws ConfigValidationException {
		Enumeration enumKeys = requiredTranslatorKeys.keys();
		while (enumKeys.hasMoreElements()) {
			String key = enumKeys.nextElement().toString();
			try {
				String result = translator.getText(key);
				// Leading and trailing spaces are trimmed first, so text made only of spaces
				// counts as blank; a "$" placeholder or the key echoed back, such as "[a.b]" for
				// key "a.b", is treated as a missing value.
				if (result == null
						|| "".equals(result.trim())
						|| result.trim().startsWith("$")
						|| ("[" + key + "]").equals(result.trim())) {
					throw new ConfigValidationException(key
							+ " is missing from the config file.");
				}
			} catch (IllegalArgumentException e) {
				throw new ConfigValidationException("IllegalArgumentException: "
						+ e.getMessage(), e);
			}
		}
	}

	@Override
	public void validatePvmConfig(PvmConfig pvmConfig)
			throws ConfigValidationException {
		Class pvmConfigClass = PvmConfig.class;
		// getDeclaredMethods returns only PvmConfig's own methods, not inherited ones, and in no
		// fixed order, so when several values are missing the one reported is not predictable.
		Method[] methods = pvmConfigClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().startsWith("get")) {
				try {
					// The method is invoked with no arguments; a getter that takes parameters
					// makes invoke throw IllegalArgumentException, which the first catch below
					// wraps.
					Object result = method.invoke(pvmConfig);
					if (result == null
							|| ("".equals(result.toString().trim()))
							|| (result.toString().trim().startsWith("$"))) {
						// The reported name drops the "get" prefix, so a method getTimeout gives
						// "Timeout is missing from the config file.".
						throw new ConfigValidationException(method.getName()
								.replaceFirst("get", "")
								+ " is missing from the config file.");
					}
				} catch (IllegalArgumentException e) {
					throw new ConfigValidationException(
							"IllegalArgumentException: " + e.getMessage(), e);
				} catch (IllegalAccessException e) {
					throw new ConfigValidationException(
							"IllegalAccessException: " + e.getMessage(), e);
				} catch (InvocationTargetException e) {
					throw new ConfigValidationException(
							"InvocationTargetException: " + e.getMessage(), e);
				}
			}
		}
	}
}

package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.validator.FileNameValidator;

/**
 * The whole file name must match a regular expression; otherwise the finding with the configured
 * code (text "validation.error.&lt;code&gt;") goes into the result, fatal when so configured.
 */
public class RegexFileNameValidator implements FileNameValidator {

	private String pattern = ".*";

	private int errorCode = 1001;

	private boolean fatal = false;

	private ITranslator translator;

	@Override
	public void checkFileName(ParserResult result, String fileName) {
		if (!fileName.matches(pattern)) {
			result.addErrorDesc(new ValidationDescription(errorCode, "bestandsnaam",
					translator.getText("validation.error." + errorCode), fileName, null, fatal, null));
		}
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setFatal(boolean fatal) {
		this.fatal = fatal;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
}

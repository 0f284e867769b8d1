package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.validator.ParseResultValidator;

/**
 * Checks on the whole file: the end record must be there (record files, {@code requireEndRecord}),
 * and when the system property {@value #PSEUDONYM_COUNT_FATAL} is true (set by
 * -abortWithoutPseudonyms) a file for which no pseudonym was generated is fatal.
 */
public class ParseResultValidatorImpl implements ParseResultValidator {

	public static final String PSEUDONYM_COUNT_FATAL = "pvm.validation.pseudonymCount.fatal";
	public static final int CODE_NO_END_RECORD = 1106;
	public static final int CODE_NO_PSEUDONYMS = 3002;

	private boolean requireEndRecord = false;

	private ITranslator translator;

	@Override
	public void validate(ParserResult result) {
		if (requireEndRecord && result.getEndRecord() == null) {
			addFatal(result, CODE_NO_END_RECORD, "recordtype");
		}
		if (Boolean.getBoolean(PSEUDONYM_COUNT_FATAL) && !result.isThereAnyFatalError()
				&& ((ProcessingResult) result).getGeneratedPseudonymCount() == 0) {
			addFatal(result, CODE_NO_PSEUDONYMS, "-");
		}
	}

	private void addFatal(ParserResult result, int code, String field) {
		result.addErrorDesc(new ValidationDescription(code, field, translator.getText("validation.error." + code), "",
				null, true, null));
	}

	public void setRequireEndRecord(boolean requireEndRecord) {
		this.requireEndRecord = requireEndRecord;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
}

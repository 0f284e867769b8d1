package nl.dorvolio.syrira.pvm.service.parser.impl;

import java.util.Comparator;

import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ParserResultImpl;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.parser.Parser;

import org.apache.commons.lang3.StringUtils;

/**
 * What both parsers share: a new {@link ParserResultImpl} per run, the BSN check and findings
 * whose text comes from the translator under "validation.error.&lt;code&gt;".
 */
public abstract class AbstractParser implements Parser {

	public static final int CODE_BSN = 2004;

	protected ITranslator translator;

	protected Formulas formulas;

	private Comparator<ValidationDescription> errorSorter;

	@Override
	public ParserResult createParserResult() {
		ParserResultImpl result = new ParserResultImpl();
		result.setErrorSorter(errorSorter);
		return result;
	}

	/**
	 * 8 or 9 digits that pass the eleven-proof.
	 */
	protected boolean isValidBsn(String bsn) {
		String trimmed = StringUtils.trim(bsn);
		return StringUtils.isNumeric(trimmed) && formulas.elevenProof(trimmed);
	}

	protected void addError(ParserResult result, int code, String field, String content, String sourceRef,
			boolean fatal) {
		result.addErrorDesc(new ValidationDescription(code, field, translator.getText("validation.error." + code),
				content, sourceRef, fatal, null));
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}

	/**
	 * Order in which the report keeps errors of one code when there are more than it lists.
	 */
	public void setErrorSorter(Comparator<ValidationDescription> errorSorter) {
		this.errorSorter = errorSorter;
	}
}

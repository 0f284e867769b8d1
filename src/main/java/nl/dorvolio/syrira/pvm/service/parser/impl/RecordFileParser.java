/*
 * Reads the file line by line, advancing the result's line counter for every line, empty ones
 * included, and passes each non-empty line to parseRecord. parseRecord checks the type, length and
 * order, then dispatches by type. checkFields cuts out each layout field and checks it; for client
 * records it stores the data fields and the accepted identity fields. The result is shared state:
 * the start record, end record, client count and zorgkantoor code set while parsing steer later
 * checks, so lines must be handled in file order. Layout, tables, formulas and translator must be
 * set before parse.
 */
package nl.dorvolio.syrira.pvm.service.parser.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ClientRecordImpl;
import nl.dorvolio.syrira.pvm.core.IndicatieorgaanRecordTable;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ParserResultImpl;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.ZorgkantoorRecordTable;
import nl.dorvolio.syrira.pvm.service.parser.impl.RecordLayout.Field;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the record text file (ISO-8859-1, one fixed-width record per line) with the
 * {@link RecordLayout} of its message version: one start record "01" first, client records "02",
 * one end record "99" last that holds the number of client records. Structure errors are fatal;
 * field checks give the error of their check, fatal when the layout says so. Identifying fields
 * whose check fails, or that are blank or zero, are not used for the pseudonyms.
 */
public class RecordFileParser extends AbstractParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordFileParser.class);

	public static final String START_RECORD = "01";
	public static final String CLIENT_RECORD = "02";
	public static final String END_RECORD = "99";

	public static final int CODE_UNKNOWN_RECORD_TYPE = 1100;
	public static final int CODE_NO_START_RECORD = 1101;
	public static final int CODE_START_RECORD_NOT_FIRST = 1102;
	public static final int CODE_RECORD_AFTER_END_RECORD = 1103;
	public static final int CODE_RECORD_LENGTH = 1104;
	public static final int CODE_RECORD_COUNT = 1105;
	public static final int CODE_NUMERIC = 2001;
	public static final int CODE_DATE = 2002;
	public static final int CODE_DATE_OF_BIRTH = 2003;
	public static final int CODE_GENDER = 2005;
	public static final int CODE_ZORGKANTOOR = 2006;
	public static final int CODE_INDICATIEORGAAN = 2007;

	/**
	 * The strict resolver with uuuu rejects impossible dates: 20240229 parses, while 20230229 and
	 * 20241301 fail.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd")
			.withResolverStyle(ResolverStyle.STRICT);

	private RecordLayout layout;

	private ZorgkantoorRecordTable zorgkantoorTable;

	private IndicatieorgaanRecordTable indicatieorgaanTable;

	@Override
	public void parse(InputStream inputStream, ParserResult parserResult, ProgressTracker progressTracker)
			throws TechErrorException {
		ParserResultImpl result = (ParserResultImpl) parserResult;
		try {
			// The reader is not closed here, so the caller keeps ownership of the stream.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1));
			String line;
			while ((line = reader.readLine()) != null) {
				// The counter advances before the empty-line test, so numbers stay equal to file
				// line numbers.
				int lineNumber = result.nextLineNumber();
				if (!line.isEmpty()) {
					parseRecord(line, String.valueOf(lineNumber), result);
				}
			}
		} catch (IOException e) {
			throw new TechErrorException("Could not read the input file: " + e.getMessage(), e);
		}
	}

	private void parseRecord(String line, String lineNumber, ParserResultImpl result) {
		String type = StringUtils.left(line, 2);
		// A null length means the layout has no record of this type.
		Integer length = layout.getRecordLength(type);
		if (length == null) {
			addError(result, CODE_UNKNOWN_RECORD_TYPE, "recordtype", type, lineNumber, true);
			return;
		}
		// The length must match exactly, so trailing spaces that were trimmed or added make the
		// line fail.
		if (line.length() != length) {
			addError(result, CODE_RECORD_LENGTH, "recordtype " + type, String.valueOf(line.length()), lineNumber, true);
			return;
		}
		// Any record after the end record is fatal, including a second end record.
		if (result.getEndRecord() != null) {
			addError(result, CODE_RECORD_AFTER_END_RECORD, "recordtype " + type, type, lineNumber, true);
			return;
		}
		switch (type) {
		case START_RECORD:
			if (result.getStartRecord() != null || !"1".equals(lineNumber)) {
				addError(result, CODE_START_RECORD_NOT_FIRST, "recordtype", type, lineNumber, true);
				return;
			}
			LOGGER.info("Start record of message version {}", layout.getVersion());
			result.setStartRecord(checkFields(type, line, lineNumber, result, null));
			break;
		case CLIENT_RECORD:
			// The error is added, but the record is still checked and added, so its field errors
			// are reported too.
			if (result.getStartRecord() == null) {
				addError(result, CODE_NO_START_RECORD, "recordtype", type, lineNumber, true);
			}
			ClientRecordImpl record = new ClientRecordImpl(lineNumber);
			checkFields(type, line, lineNumber, result, record);
			result.addClientRecord(record);
			break;
		case END_RECORD:
			// The count check compares against the client records added so far, which is all of
			// them when this is the last line.
			result.setEndRecord(checkFields(type, line, lineNumber, result, null));
			break;
		default:
			// Reached when the layout gives a length for a type other than these three.
			addError(result, CODE_UNKNOWN_RECORD_TYPE, "recordtype", type, lineNumber, true);
		}
	}

	/**
	 * Checks every field of the record; client record fields go into the record by their use.
	 *
	 * @return the fields by name
	 */
	private Map<String, String> checkFields(String type, String line, String lineNumber, ParserResultImpl result,
			ClientRecordImpl record) {
		Map<String, String> values = new LinkedHashMap<>();
		for (Field field : layout.getFields(type)) {
			String value = field.valueOf(line);
			values.put(field.getName(), value);
			boolean identity = field.getUse() != null && RecordLayout.IDENTITY_ROLES.contains(field.getUse());
			boolean empty = formulas.isConsistsOnlyOfZerosSpaces(value);
			// && binds before ||: a blank or all-zero identity field skips the check and adds no
			// error, while non-identity fields are always checked. For example, an identity
			// "000000000" gives valid true and empty true, so nothing is stored or reported.
			boolean valid = identity && empty || check(field, value, lineNumber, result);
			// Start and end records are only checked; their values come back in the map.
			if (record == null) {
				continue;
			}
			// Data fields are stored whether or not their check passed.
			if (RecordLayout.USE_DATA.equals(field.getUse())) {
				record.putData(field.getName(), value);
			} else if (identity && valid && !empty) {
				record.putIdentity(field.getUse(), value);
			}
		}
		return values;
	}

	/**
	 * @return true when the value passes the field's check; otherwise its error is added
	 */
	private boolean check(Field field, String value, String lineNumber, ParserResultImpl result) {
		String trimmed = value.trim();
		int code;
		switch (field.getCheck()) {
		case numeric:
			// The untrimmed value is tested, so padded values such as "12 " fail, and so does an
			// empty string.
			code = StringUtils.isNumeric(value) ? 0 : CODE_NUMERIC;
			break;
		case date:
			code = isDate(value) ? 0 : CODE_DATE;
			break;
		case dateOfBirth:
			code = formulas.isValidDateOfBirthFormat(value) ? 0 : CODE_DATE_OF_BIRTH;
			break;
		case bsn:
			code = isValidBsn(value) ? 0 : CODE_BSN;
			break;
		case gender:
			// An exact match is needed, so "1 " fails.
			code = "1".equals(value) || "2".equals(value) ? 0 : CODE_GENDER;
			break;
		case zorgkantoor:
			// The tables are looked up with the trimmed value. Each valid zorgkantoor code is
			// stored in the result, so a later one replaces an earlier one.
			code = zorgkantoorTable.isValidCode(trimmed) ? 0 : CODE_ZORGKANTOOR;
			if (code == 0) {
				result.setCodeZorgkantoor(trimmed);
			}
			break;
		case indicatieorgaan:
			code = indicatieorgaanTable.isValidCode(trimmed) ? 0 : CODE_INDICATIEORGAAN;
			break;
		case count:
			// parseInt runs only after isNumeric passes; "000003" with three client records
			// passes.
			code = StringUtils.isNumeric(value) && Integer.parseInt(value) == result.getClientRecordCount() ? 0
					: CODE_RECORD_COUNT;
			break;
		default:
			// A field without a check always passes.
			code = 0;
		}
		if (code != 0) {
			// Whether the finding stops the program comes from the field's layout, not from the
			// code.
			addError(result, code, field.getName(), value, lineNumber, field.isFatal());
		}
		return code == 0;
	}

	private boolean isDate(String value) {
		try {
			// Any invalid or ill-formed text makes parse throw DateTimeParseException, which is
			// read as false.
			LocalDate.parse(value, DATE);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	public void setLayout(RecordLayout layout) {
		this.layout = layout;
	}

	public void setZorgkantoorTable(ZorgkantoorRecordTable zorgkantoorTable) {
		this.zorgkantoorTable = zorgkantoorTable;
	}

	public void setIndicatieorgaanTable(IndicatieorgaanRecordTable indicatieorgaanTable) {
		this.indicatieorgaanTable = indicatieorgaanTable;
	}
}

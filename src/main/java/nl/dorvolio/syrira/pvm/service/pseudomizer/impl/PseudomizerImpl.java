package nl.dorvolio.syrira.pvm.service.pseudomizer.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ClientRecord;
import nl.dorvolio.syrira.pvm.core.ClientRecordImpl;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PseudomizationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactoryImpl;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.formulas.Formulas;
import nl.dorvolio.syrira.pvm.service.pseudomizer.Pseudomizer;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.service.workingdir.encrypt.SessionCipherStreams;
import nl.syrira.pseudonym.hash.PseudonimizationRecordContext;
import nl.syrira.pseudonym.hash.PseudonimizationRecordContextValidator;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the identifying values of each record into pseudonyms and writes them to
 * {@value #PSEUDONYMS_FILENAME} in the working folder, one line per record in output (shuffled)
 * order: the link number that the medical data file uses too, then a tab and
 * {@code label=pseudonym} per pseudonym. A record without usable identifying values gets a line
 * with the link number only (an empty pseudonym) and a non-fatal finding.
 * <p>
 * Pseudonyms: "BSN" from the BSN (9 digits, zero-padded; from the role "bsn" or the label
 * "built-in:BSN"); "GGN" from date of birth, gender and the normalised surname (roles
 * "dateOfBirth", "gender", "surname"), when all three are there; every other label from its
 * trimmed value. The pseudonym is the lower-case hex hash of "label:value" in ISO-8859-1: SHA-256
 * for the method {@value #METHOD_SHA}, SHA-3 for {@value #METHOD_SYRIRA}.
 * <p>
 * The configured record context validators are called before the first record of a run, per
 * record and after the last record; their findings go into the result.
 */
public class PseudomizerImpl implements Pseudomizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(PseudomizerImpl.class);

	public static final String PSEUDONYMS_FILENAME = "pseudonyms.pvg";
	public static final String METHOD_SHA = "SHA";
	public static final String METHOD_SYRIRA = "SYRIRA";
	public static final int CODE_NO_PSEUDONYM = 3001;

	private static final String BSN = "BSN";
	private static final String BUILT_IN_BSN = "built-in:BSN";
	private static final String GGN = "GGN";
	private static final List<String> GGN_ROLES = List.of("dateOfBirth", "gender", "surname");

	private Formulas formulas;

	private WorkingDirService workingDirService;

	private ITranslator translator;

	private String method = METHOD_SYRIRA;

	private List<PseudonimizationRecordContextValidator> recordContextValidators = new ArrayList<>();

	private ValidationDescriptionFactory validationDescriptionFactory = new ValidationDescriptionFactoryImpl();

	/** Open from the first record of a run until close. */
	private Writer writer;

	private int linkNumber;

	@Override
	public ParserResult pseudomize(ParserResult<ClientRecord> result, ProgressTracker tracker) {
		try {
			if (writer == null) {
				open(result);
			}
			for (ClientRecord clientRecord : result.getClientRecords()) {
				if (result.isThereAnyFatalError()) {
					break;
				}
				pseudomize((ClientRecordImpl) clientRecord, result);
			}
			return result;
		} catch (IOException | TechErrorException e) {
			throw new IllegalStateException("Could not write " + PSEUDONYMS_FILENAME + ": " + e.getMessage(), e);
		}
	}

	private void open(ParserResult<ClientRecord> result) throws IOException, TechErrorException {
		File file = new File(workingDirService.getWorkingDir(), SessionCipherStreams.addEncryptedExtension(PSEUDONYMS_FILENAME));
		LOGGER.info("Writing pseudonyms ({}) to {}", method, file);
		writer = new BufferedWriter(new OutputStreamWriter(
				SessionCipherStreams.cipherEncryptOutputStream(PSEUDONYMS_FILENAME, new FileOutputStream(file)),
				StandardCharsets.UTF_8));
		linkNumber = 0;
		for (PseudonimizationRecordContextValidator validator : recordContextValidators) {
			validator.setValidationDescriptionFactory(validationDescriptionFactory);
			result.addErrorDesc(validator.beforeFirstRecord());
		}
	}

	private void pseudomize(ClientRecordImpl record, ParserResult<ClientRecord> result) throws IOException {
		for (PseudonimizationRecordContextValidator validator : recordContextValidators) {
			result.addErrorDesc(validator.validate(new PseudonimizationRecordContext(record.getSourceRef(), record.getIdentity())));
		}
		Map<String, String> inputs = pseudonymInputs(record.getIdentity());
		// the identifying values are replaced by the pseudonyms
		record.getIdentity().clear();
		record.setLinkNumber(++linkNumber);

		StringBuilder line = new StringBuilder().append(linkNumber);
		for (Map.Entry<String, String> input : inputs.entrySet()) {
			line.append('\t').append(input.getKey()).append('=').append(pseudonym(input.getKey(), input.getValue()));
		}
		writer.write(line.append('\n').toString());

		result.addPseudonym(new PseudomizationDescription(1, String.join("+", inputs.keySet()), !inputs.isEmpty()));
		if (inputs.isEmpty()) {
			result.addErrorDesc(new ValidationDescription(CODE_NO_PSEUDONYM, "-",
					translator.getText("validation.error." + CODE_NO_PSEUDONYM), "", record.getSourceRef(), false, null));
		}
	}

	/**
	 * The value to hash per pseudonym label, in the order of the record's identity.
	 */
	private Map<String, String> pseudonymInputs(Map<String, String> identity) {
		Map<String, String> inputs = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : identity.entrySet()) {
			String label = entry.getKey();
			if ("bsn".equals(label) || BUILT_IN_BSN.equals(label)) {
				inputs.put(BSN, formulas.nullStr(entry.getValue().trim(), 9));
			} else if (!GGN_ROLES.contains(label)) {
				inputs.put(label, entry.getValue().trim());
			}
		}
		if (identity.keySet().containsAll(GGN_ROLES)) {
			String gender = identity.get("gender");
			String name = formulas.normalizeName(formulas.upper(identity.get("surname").trim()), gender);
			if (!formulas.isConsistsOnlyOfSpaces(name)) {
				inputs.put(GGN, identity.get("dateOfBirth") + gender + name.trim());
			}
		}
		return inputs;
	}

	private String pseudonym(String label, String value) {
		byte[] input = formulas.encodeTo8859_1(label + ":" + value);
		return Hex.encodeHexString(METHOD_SHA.equals(method) ? formulas.sha256(input) : formulas.sha3(input));
	}

	/**
	 * Calls the validators' afterLastRecord and flushes the pseudonyms; a run without fatal errors
	 * that had no records yet gets its (empty) file here.
	 */
	@Override
	public void finish(ParserResult<ClientRecord> result) {
		try {
			if (writer == null) {
				if (result.isThereAnyFatalError()) {
					return;
				}
				open(result);
			}
			for (PseudonimizationRecordContextValidator validator : recordContextValidators) {
				result.addErrorDesc(validator.afterLastRecord());
			}
			writer.flush();
		} catch (IOException | TechErrorException e) {
			throw new IllegalStateException("Could not write " + PSEUDONYMS_FILENAME + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LOGGER.warn("Could not close {}: {}", PSEUDONYMS_FILENAME, e.getMessage());
			} finally {
				writer = null;
			}
		}
	}

	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	/**
	 * {@value #METHOD_SHA} or {@value #METHOD_SYRIRA} (the default).
	 */
	public void setMethod(String method) {
		if (!METHOD_SHA.equals(method) && !METHOD_SYRIRA.equals(method)) {
			throw new IllegalArgumentException("Unknown pseudonymisation method: " + method);
		}
		this.method = method;
	}

	public void setRecordContextValidators(List<PseudonimizationRecordContextValidator> recordContextValidators) {
		this.recordContextValidators = recordContextValidators;
	}
}

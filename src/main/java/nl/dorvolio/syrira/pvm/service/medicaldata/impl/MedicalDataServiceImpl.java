package nl.dorvolio.syrira.pvm.service.medicaldata.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ClientRecord;
import nl.dorvolio.syrira.pvm.core.ClientRecordImpl;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.service.medicaldata.MedicalDataService;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.service.workingdir.encrypt.SessionCipherStreams;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the medical data of the records to {@value #MEDICAL_DATA_FILENAME} in the working folder
 * (UTF-8), one line per record in output (shuffled) order: the link number that the pseudonyms
 * file uses too, then a tab and {@code name=value} per data field, the value escaped as a Java
 * string literal (so it holds no tab or line end).
 */
public class MedicalDataServiceImpl implements MedicalDataService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalDataServiceImpl.class);

	public static final String MEDICAL_DATA_FILENAME = "temp.txt";

	private WorkingDirService workingDirService;

	/** Open from the first chunk of a run until close. */
	private Writer writer;

	@Override
	public void generateMedicalDataFile(ParserResult result, ProgressTracker progressTracker) throws TechErrorException {
		try {
			if (writer == null) {
				open();
			}
			for (Object clientRecord : result.getClientRecords()) {
				ClientRecordImpl record = (ClientRecordImpl) clientRecord;
				StringBuilder line = new StringBuilder().append(record.getLinkNumber());
				for (Iterator<Map.Entry<String, String>> fields = record.iterator(); fields.hasNext();) {
					Map.Entry<String, String> field = fields.next();
					line.append('\t').append(field.getKey()).append('=').append(StringEscapeUtils.escapeJava(field.getValue()));
				}
				writer.write(line.append('\n').toString());
			}
		} catch (IOException e) {
			throw new TechErrorException("Could not write " + MEDICAL_DATA_FILENAME + ": " + e.getMessage(), e);
		}
	}

	private void open() throws IOException, TechErrorException {
		File file = new File(workingDirService.getWorkingDir(), SessionCipherStreams.addEncryptedExtension(MEDICAL_DATA_FILENAME));
		LOGGER.info("Writing medical data to {}", file);
		writer = new BufferedWriter(new OutputStreamWriter(
				SessionCipherStreams.cipherEncryptOutputStream(MEDICAL_DATA_FILENAME, new FileOutputStream(file)),
				StandardCharsets.UTF_8));
	}

	/**
	 * Flushes; a run without fatal errors that had no records yet gets its (empty) file here.
	 */
	@Override
	public void finish(ParserResult<ClientRecord> result) {
		try {
			if (writer == null) {
				if (result.isThereAnyFatalError()) {
					return;
				}
				open();
			}
			writer.flush();
		} catch (IOException | TechErrorException e) {
			throw new IllegalStateException("Could not write " + MEDICAL_DATA_FILENAME + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				LOGGER.warn("Could not close {}: {}", MEDICAL_DATA_FILENAME, e.getMessage());
			} finally {
				writer = null;
			}
		}
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}
}

package nl.dorvolio.syrira.pvm.service.preprocessor.impl.dis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;
import nl.dorvolio.syrira.pvm.service.preprocessor.impl.FileLineValidator;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the existence and Patient Count line in pakbon.txt.
 * 
 */
@SuppressWarnings("nls")
public class DisPakbonValidator implements UnpackedFileValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DisPakbonValidator.class);

	@SuppressWarnings("hiding")
	private static final String PAKBON_FILENAME = "pakbon.txt";

	/* error keys */
	public static String errorKeyPakbonEmpty = "preprocess.validation.1017.fatal";
	/**
	 * These keys are public static and mutable, so a change applies to every instance.
	 */
	public static String errorKeyPakbonMoreThanOneLine = "preprocess.validation.1018.fatal";
	public static int errorNonMatchingNumberOfPatientsCode = 2021;
	public static String numberOfPatientsSourceRef = "";
	public static String numberOfPatientsFieldName = "Pakbon.txt: Aantal Patient";
	public static String errorNonMatchingNumberOfPatientsDescription = "report.validation.2021.description";

	/* injected properties */
	private FileLineValidator fileLineValidator;
	/**
	 * Zero-based, derived from the one-based position. With the defaults of 0 and 0, the first
	 * line only needs to be non-empty.
	 */
	private int patientCountIndex;
	private int patientCountLength;

	/* general properties */
	private String pakbonFilename = PAKBON_FILENAME;

	private ValidationDescription validationError = null;
	private String inputCharset = null; // null or empty means the platform default charset is used
	private boolean failOnNonMatchingNumbers = false;

	/**
	 * Validate if there exists a pakbon.txt in the zip. Also validate if it is not empty.
	 * 
	 * @param packedFile The original archive we're unpacking right now. Can be null
	 * @param unpackedDir The temporary directory to write the unzipped files to.
	 * @return the error key of an error encountered while doing validation. Null if no
	 *         anomalies detected.
	 * @throws IOException when the pakbon file cannot be read.
	 */
	@Override
	public String validate(final File packedFile, final File unpackedDir) throws IOException {

		// A missing pakbon file throws FileNotFoundException, which ZipFilePreProcessor turns into
		// its unzip-failed key. The reader is closed on every path.
		try (final BufferedReader reader = createPakbonReader(unpackedDir)) {
			final String firstLine = reader.readLine();

			String response = validateFirstLine(firstLine);
			if (response != null) {
				return response;
			}

			// One empty line after the first is tolerated. "x\n\n" passes, but "x\n\n\n" yields a
			// second empty line and fails as more than one line.
			final String nextLine = readLastLine(reader);

			if (nextLine != null) {
				/* More than one line */
				response = errorKeyPakbonMoreThanOneLine;
			}
			return response;
		}
	}

	private String validateFirstLine(final String pakbonLine) {
		// Null means the file has no content at all.
		if (null == pakbonLine || 0 == pakbonLine.length()) {
			return errorKeyPakbonEmpty;
		}
		/* else: look if the number of patients in this envelope matches the actual number of patients delivered. */
		return validateNumberOfPatients(pakbonLine);
	}

	/* Check that the patient count listed in the pakbon matches the actual
	 * number of patients as listed in patient.txt. Only stops the validation process
	 * when failOnNonMatchingNumbers is set.
	 */
	private String validateNumberOfPatients(final String pakbonLine) {

		/*
		 * Validate length of the pakbon line before using the indexes to avoid an IndexOutOfBoundException!
		 */
		if (pakbonLine.length() < (patientCountIndex + patientCountLength)) {
			LOGGER.info("Pakbon.txt could not be parsed, not enough information. "
					+ "This will result in a " + errorNonMatchingNumberOfPatientsCode
					+ " error.");
			LOGGER.info("Pakbon.txt reads:\n" + pakbonLine);
			
			// A line too short to hold the count is recorded as a mismatch with empty input.
			// Whether it stops validation depends on failOnNonMatchingNumbers.
			addNonMatchingNumberOfPatientsError("");
			// The description key doubles as the returned error key.
			return failOnNonMatchingNumbers ? errorNonMatchingNumberOfPatientsDescription : null;
		}
		// For example, position 5 and length 3 give substring(4, 7), so the line needs at least 7
		// characters.
		final String numberOfPatientsString = pakbonLine.substring(patientCountIndex, patientCountIndex + patientCountLength);

		String returnValue = null;
		try {
			// Trimming lets space-padded fields such as " 12" parse. An all-space field still
			// fails to parse.
			final String trimmedInput = numberOfPatientsString.trim();
			final int patientCountPakbon = Integer.parseInt(trimmedInput);
			// The file line validator must be set, and its line count must already be meaningful
			// when this runs.
			final int patientCountPatientFile = this.fileLineValidator.getLineCount();
			if (patientCountPakbon != patientCountPatientFile) {
				LOGGER.info("Pakbon.txt declares " + patientCountPakbon + " patient "
						+ "while patient.txt contains " + patientCountPatientFile + " records. "
						+ "This will result in a " + errorNonMatchingNumberOfPatientsCode
						+ " error.");
				// The raw, untrimmed field is recorded.
				addNonMatchingNumberOfPatientsError(numberOfPatientsString);
				if (this.failOnNonMatchingNumbers) {
					returnValue = errorNonMatchingNumberOfPatientsDescription;
				}
			}
		} catch (final NumberFormatException e) {
			LOGGER.info("Content of Pakbon did not parse to a number patients. "
					+ "Found \"" + numberOfPatientsString + "\"."
					+ e.getClass().getName() + ": " + e.getMessage());
			addNonMatchingNumberOfPatientsError(numberOfPatientsString);
			if (this.failOnNonMatchingNumbers) {
				returnValue = errorNonMatchingNumberOfPatientsDescription;
			}
		}
		return returnValue;
	}

	/**
	 * Only the latest error is kept. validate never clears it, so callers read a non-failing
	 * mismatch through getValidationError.
	 */
	private void addNonMatchingNumberOfPatientsError(final String inputString)
	{
		final ValidationDescription numberOfPatientsMismatch = new ValidationDescription(
				errorNonMatchingNumberOfPatientsCode, numberOfPatientsFieldName,
				errorNonMatchingNumberOfPatientsDescription, inputString, numberOfPatientsSourceRef, true, "");

		/*
		 * Every patient count mismatch is a fatal error
		 */
		numberOfPatientsMismatch.setFatal(true);
		this.validationError = numberOfPatientsMismatch;
	}

	/* Read last line and check for unexpected linefeeds */
	private String readLastLine(final BufferedReader reader) throws IOException {
		String nextLine;
		nextLine = reader.readLine();
		if (null != nextLine && 0 == nextLine.length()) {
			nextLine = reader.readLine();
		}
		return nextLine;
	}

	protected BufferedReader createPakbonReader(final File unpackedDir) throws FileNotFoundException, UnsupportedEncodingException {
		// Resolved relative to the unpack dir; the name is case sensitive.
		final File pakbonFile = new File(unpackedDir, this.pakbonFilename);

		final Reader reader;
		if (StringUtils.isEmpty(this.inputCharset)) {
			reader = new InputStreamReader(new FileInputStream(pakbonFile));
		}
		else {
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException; the opened file is closed then.
			final FileInputStream pakbonStream = new FileInputStream(pakbonFile);
			try {
				reader = new InputStreamReader(pakbonStream, this.inputCharset);
			} catch (UnsupportedEncodingException e) {
				IOUtils.closeQuietly(pakbonStream);
				throw e;
			}
		}

		return new BufferedReader(reader);
	}

	public void setFileLineValidator(FileLineValidator fileLineValidator) {
		this.fileLineValidator = fileLineValidator;
	}			

	/**
	 * @deprecated legacy method, use setFileLineValidator
	 * @param fileLineValidator
	 */
	@Deprecated
	public void setFileLengthValidator(FileLineValidator fileLineValidator) {
		this.fileLineValidator = fileLineValidator;
	}

	/**
	 * Sets the 1-based position of the patient count in a pakbon.
	 * 
	 * @param patientCountPosition
	 */
	public void setPatientCountPosition(final int patientCountPosition) {
		// The position must be at least 1; a position of 0 gives index -1, which substring
		// rejects.
		this.patientCountIndex = patientCountPosition - 1;
	}

	public void setPatientCountLength(final int patientCountLength) {
		this.patientCountLength = patientCountLength;
	}

	public ValidationDescription getValidationError()
	{
		return this.validationError;
	}

	public void setValidationError(final ValidationDescription validationError) {
		this.validationError = validationError;
	}

	/**
	 * If using a differently named file as pakbon file, set this.
	 * 
	 * @param pakbonFilename file that needs to be loaded as pakbon (case sensitive)
	 */
	public void setPakbonFilename(final String pakbonFilename) {
		this.pakbonFilename = pakbonFilename;
	}

	/**
	 * If using a differently encoded file as pakbon file, set the encoding.
	 * 
	 * @param inputCharset The charset of the pakbon file.
	 */
	public void setInputCharset(final String inputCharset) {
		this.inputCharset = inputCharset;
	}

	/**
	 * Configure if the route that validates number of patients from the registration data
	 * versus the patients signed up by the pakbon fails or continues processing(=returns null).
	 * @param failOnNonMatchingNumbers
	 */
	public void setFailOnNonMatchingNumbers(boolean failOnNonMatchingNumbers) {
		this.failOnNonMatchingNumbers = failOnNonMatchingNumbers;
	}
}

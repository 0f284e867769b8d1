/*
 * Unpacks a selected archive into the working directory, then runs the configured validators over
 * the unpacked directory in list order and returns the first message key one of them gives. A null
 * result means unpacking and all validators passed. An unpack failure and a validator's I/O or
 * technical error all give the same unzip-failed key.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileSelectionPreProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preprocess a ZIP file: unzip it in a working dir and then delegate to the validators 
 *
 */
public class ZipFilePreProcessor implements FileSelectionPreProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(ZipFilePreProcessor.class);
	private DisplayController consoleController;
	private DisplayController guiController;

	public String errorKeyUnzipFailed = "file.validation.100x.unzip_failed";
	private WorkingDirService workingDirService;
	private List<UnpackedFileValidator> validators = new LinkedList<>();
	
	@Override
	public String preProcess(final File file) {
		try {
			// workingDirService must be set before this runs; each validator then reads its unpack
			// directory.
			workingDirService.unpackZipFile(file);
		} catch (final IOException e) {
			LOGGER.warn(String.valueOf(e), e);
			return errorKeyUnzipFailed;
		}
		return performValidations(file);
	}

	@SuppressWarnings("nls")
	private String performValidations(final File file) {
		// The first non-null key ends the loop, so later validators do not run; an empty list
		// gives null.
		for (UnpackedFileValidator validator: validators) {
			String validationResult = runValidator(file, validator);
			if (validationResult != null) {
				return validationResult;
			}
		}
		return null;
	}

	private String runValidator(final File file, UnpackedFileValidator validator) {
		try {
			return validator.validate(file, workingDirService.getUnpackDir());
		} catch (IOException | TechErrorException e) {
			LOGGER.warn(String.valueOf(e));
			return errorKeyUnzipFailed;
		}
	}


	@SuppressWarnings("nls")
	public void afterPropertiesSet() {
		consoleController.setFilePreProcessor(this);
		guiController.setFilePreProcessor(this);
	}
	
	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}
	public WorkingDirService getWorkingDirService() {
		return workingDirService;
	}
	public void setValidators(List<UnpackedFileValidator> validators) {
		this.validators = validators;
	}
	@Override
	public void setConsoleController(DisplayController consoleController) {
		this.consoleController = consoleController;
	}
	@Override
	public void setGuiController(DisplayController guiController) {
		this.guiController = guiController;
	}
	public void setErrorKeyUnzipFailed(String errorKeyUnzipFailed) {
		this.errorKeyUnzipFailed = errorKeyUnzipFailed;
	}
}

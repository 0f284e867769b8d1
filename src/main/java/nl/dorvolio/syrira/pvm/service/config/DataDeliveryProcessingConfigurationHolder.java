/*
 * Holds one processing setup as four values that are set independently: a file pattern, validators
 * for files, validators for unpacked files, and a file processor. Each getter returns exactly the
 * reference its setter stored, with no copying or checks, so every field stays null until it is
 * set.
 */
package nl.dorvolio.syrira.pvm.service.config;

import java.util.List;

import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;
import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;

public class DataDeliveryProcessingConfigurationHolder {
	private String filePattern;
	private List<FileValidator> fileValidators;
	private List<UnpackedFileValidator> fileUnpackedValidators;
	private PvmFileProcessor fileProcessor;

	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	public List<FileValidator> getFileValidators() {
		// The list is handed back as stored, so changes a caller makes to it are seen by every
		// later caller.
		return fileValidators;
	}

	public void setFileValidators(List<FileValidator> fileValidators) {
		this.fileValidators = fileValidators;
	}

	public List<UnpackedFileValidator> getFileUnpackedValidators() {
		return fileUnpackedValidators;
	}

	public void setFileUnpackedValidators(List<UnpackedFileValidator> fileUnpackedValidators) {
		this.fileUnpackedValidators = fileUnpackedValidators;
	}

	public PvmFileProcessor getFileProcessor() {
		return fileProcessor;
	}

	public void setFileProcessor(PvmFileProcessor fileProcessor) {
		this.fileProcessor = fileProcessor;
	}
}

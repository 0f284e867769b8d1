/*
 * Checks that every non-skipped line of the selected file or files has one exact length, stopping
 * at the first line that differs. It reuses the reading and skipping logic of FileLineValidator
 * and only overrides the per-line check.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates whether a certain file (set) contains lines of a specific length. Fails on detecting a
 * line of another length.
 */
public class FileLengthValidator extends FileLineValidator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileLengthValidator.class);

    public String errorLineLengthInvalid = "preprocess.validation.1022.fatal";
    private int mandatoryLineLength;


    protected String validateLine(String line, String fileName) {
        if (line.length() == mandatoryLineLength) {
            return null;
        }
        LOGGER.info(fileName + " contains a line with invalid length. "
                + "Line " + getLineCount() +" contains " + line.length() +" characters, "
                + "expected " + mandatoryLineLength +" characters."
        );
        return errorLineLengthInvalid;
    }


    public void setMandatoryLineLength(int mandatoryLineLength) {
        this.mandatoryLineLength = mandatoryLineLength;
    }

    public void setErrorLineLengthInvalid(String errorLineLengthInvalid) {
        this.errorLineLengthInvalid = errorLineLengthInvalid;
    }

}

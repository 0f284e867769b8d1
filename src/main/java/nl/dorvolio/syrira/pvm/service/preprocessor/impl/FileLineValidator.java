/*
 * Reads text files from an unpacked directory line by line and hands each line to validateLine,
 * which subclasses override. The file is chosen either by one fixed name or by a regex over the
 * directory listing. The line counter is instance state that is reset per file and read by
 * subclasses through getLineCount while a line is being checked. Any read error, including a
 * missing named file, propagates as IOException.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;

import org.apache.commons.lang3.StringUtils;

public class FileLineValidator implements UnpackedFileValidator {
    private String fileName = null;
    private String fileExpr = null;
    private String ignoreLineStartsWith = null;
    private int linesRead = 0;

    /**
     * A non-blank fileName takes precedence over fileExpr. If neither is configured, the check
     * passes with null.
     */
    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException {
        if (fileName != null && !fileName.trim().isEmpty()) {
            return validateByFileName(unpackedDir, fileName);
        } else if (fileExpr != null && !fileExpr.trim().isEmpty()) {
            return validateByFileExpression(unpackedDir);
        } else {
            return null;
        }
    }

    private String validateByFileName(File unpackedDir, String fileName) throws IOException {
        try (BufferedReader inputFileReader = createInputFileReader(unpackedDir, fileName);) {
            return validateLines(inputFileReader, fileName);
        }
    }

    /**
     * The regex must match the whole name, as in Pattern.matches. Matching files are checked in
     * listing order until one returns a non-blank result. A null listing, when the path is not a
     * readable directory, passes with null.
     */
    private String validateByFileExpression(File unpackedDir) throws IOException {
        String result = null;
        String[] directoryListing = unpackedDir.list();
        if (directoryListing == null) {
            return result;
        }
        for (String fn : directoryListing) {
            if (Pattern.matches(fileExpr, fn)) {
                linesRead = 0;
                result = validateByFileName(unpackedDir, fn);
                if (!StringUtils.isBlank(result)) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * The loop stops after the first non-null result. linesRead counts every line read, including
     * skipped ones, so it equals the 1-based number of the line being checked, for example 5 when
     * the fifth line fails.
     */
    private String validateLines(BufferedReader inputFileReader, String fileName) throws IOException {
        String line = inputFileReader.readLine();
        String result = null;
        linesRead = 0;
        while (line != null && result == null) {
            linesRead++;
            // Lines starting with the configured prefix (e.g. headers or trailers) are skipped
            if (ignoreLineStartsWith == null || !line.startsWith(ignoreLineStartsWith)) {
                result = validateLine(line, fileName);
            }
            line = inputFileReader.readLine();
        }
        return result;
    }

    /**
     * The base implementation accepts every line; subclasses return a message key to fail.
     */
    protected String validateLine(String line, String fileName) {
        return null;
    }

    /**
     * FileReader decodes with the platform default charset.
     */
    private BufferedReader createInputFileReader(File unpackedDir, String fileName) throws IOException {
        File inputFile = new File(unpackedDir, fileName);
        FileReader reader = new FileReader(inputFile);
        return new BufferedReader(reader);
    }

    public int getLineCount() {
        return linesRead;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileExpr(String fileExpr) {
        this.fileExpr = fileExpr;
    }

    public void setIgnoreLineStartsWith(String ignoreLineStartsWith) {
        this.ignoreLineStartsWith = ignoreLineStartsWith;
    }

}

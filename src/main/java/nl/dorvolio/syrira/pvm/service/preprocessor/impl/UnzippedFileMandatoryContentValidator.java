/*
 * Turns lists of literal names, or a map of regex values, into FileMatcherExpression entries. It
 * hands these to the regex-based content check before each validation. Names are matched
 * case-insensitively, and a name may be mandatory or optional.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;

/** Validates zip contents by verifying the zip directory.
 *
 * - Fails if any fileName present is not listed as mandatory or optional.
 * - Fails if any mandatory file is not present.
 */
@Deprecated
public class UnzippedFileMandatoryContentValidator extends UnzippedFileRegexContentValidator {
    private List<String> mandatoryZipFileContent;
    private List<String> optionalZipFileContent;
    private Map<String, String> mandatoryZipFileContentRegularExpressions;

    @Override
    protected ZipContentValidationSession prepareForValidation() throws TechErrorException {
        List<FileMatcherExpression> expressions = new ArrayList<>();
        if (optionalZipFileContent != null) {
            for (String n : optionalZipFileContent) {
                FileMatcherExpression e = new FileMatcherExpression();
                // Example: "data.csv" becomes "(?i)data\.csv", a case-insensitive match with a
                // literal dot. Only dots are escaped, so other characters keep their regex
                // meaning.
                e.setFileMatchExpression("(?i)" + n.replaceAll("\\.", "\\\\."));
                e.setMandatory(false);
                expressions.add(e);
            }
        }

        if (mandatoryZipFileContent != null) {
            for (String n : mandatoryZipFileContent) {
                FileMatcherExpression e = new FileMatcherExpression();
                e.setFileMatchExpression("(?i)" + n.replaceAll("\\.", "\\\\."));
                e.setMandatory(true);
                expressions.add(e);
            }
        } else if (mandatoryZipFileContentRegularExpressions != null) {
            for (String n : mandatoryZipFileContentRegularExpressions.values()) {
                FileMatcherExpression e = new FileMatcherExpression();
                e.setFileMatchExpression(n);
                e.setMandatory(true);
                expressions.add(e);
            }
        }

        if (expressions.isEmpty()) {
            // technical / configuration error
            throw new TechErrorException("A list of filenames or a map of filename regular expressions must be " +
                    "configured.");
        }
        setFileMatchers(expressions);
        // The parent builds the validation session from the matchers just set, using its
        // configured error keys.
        return super.prepareForValidation();
    }

    public void setMandatoryZipFileContent(List<String> mandatoryZipFileContent) {
        this.mandatoryZipFileContent = mandatoryZipFileContent;
    }

    public void setOptionalZipFileContent(List<String> optionalZipFileContent) {
        this.optionalZipFileContent = optionalZipFileContent;
    }

    public void setMandatoryZipFileContentRegularExpressions(Map<String, String>
                                                                          mandatoryZipFileContentRegularExpressions) {
        this.mandatoryZipFileContentRegularExpressions = mandatoryZipFileContentRegularExpressions;
    }

    public void setKeyLength(String keyLength) {
        // the value is ignored
    }
}

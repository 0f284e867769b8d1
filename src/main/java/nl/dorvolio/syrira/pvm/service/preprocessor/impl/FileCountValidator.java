package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;

import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Counts entries in the unpacked directory whose names match pattern; with no setMin, setEquals or
 * setMax call every count passes.
 */
public class FileCountValidator implements UnpackedFileValidator {
    private String pattern = ".*";
    private CountComparator comparator = new CountComparator();
    private String errorKey = "error.fileCountValidator";

    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException, TechErrorException {
        // The regex filter tests names only, so matching subdirectories are counted too.
        if (comparator.compareCount(unpackedDir.listFiles(createFilter(pattern)))) {
            return null;
        }
        return errorKey;
    }

    protected FileFilter createFilter(final String regex) {
        return new RegexFileFilter(pattern);
    }

    /**
     * @param errorKey
     *            passed when the count does not meet expectation.
     */
    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    /**
     * @param pattern
     *            regex pattern for file names;
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Minimum file count. This method is intended to be used as bean property in spring
     * config
     */
    public void setMin(final int min) {
        // Each count setter replaces the comparator, so only the last one called applies;
        // setMin(2) then setMax(5) checks only count <= 5. Bounds are inclusive: min 2 accepts
        // exactly 2 files.
        comparator = new CountComparator() {
            final int value = min;

            @Override
            boolean compareCount(File[] list) {
                return list.length >= value;
            }
        };
    }

    /**
     * Equal file count. This method is intended to be used as bean property in Spring
     * config
     */
    public void setEquals(final int count) {
        comparator = new CountComparator() {
            final int value = count;

            @Override
            boolean compareCount(File[] list) {
                return list.length == value;
            }
        };
    }

    /**
     * Maximum file count. This method is intended to be used as bean property in spring
     * config
     */
    public void setMax(int max) {
        comparator = new CountComparator() {
            final int value = max;

            @Override
            boolean compareCount(File[] list) {
                return list.length <= value;
            }
        };
    }

    /**
     * The default comparator accepts any count.
     */
    private class CountComparator // NOSONAR - kept internal
    {
        boolean compareCount(File[] list) {
            return true;
        }
    }
}

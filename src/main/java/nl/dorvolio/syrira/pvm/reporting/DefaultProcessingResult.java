/*
 * Collects validation errors, pseudonym counts, timing, header properties and the sending status
 * during processing, and exposes them to a report as one "result" map. addErrorDesc drops null or
 * ignore-listed descriptions, raises the error and fatal flags, and groups descriptions per code
 * in errorsByCode. errorsSummaryMap keeps one occurrence record per code in ascending code order.
 * Once a code's count passes maxSameTypeError, each new description is followed by an optional
 * sort with errorSorter and removal of the list's last element, so the sorter decides which
 * descriptions survive. addContribution then wraps these in unmodifiable collections next to the
 * other fields.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionOccurrence;
import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.i18n.TranslationKeys;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultProcessingResult implements ReportContributor, ProcessingResult {
    /** create logger instance */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultProcessingResult.class);

    public static final String ERRORS_SUMMARY_KEY = "errorsSummary";
    public static final String REPORT_KEY = "result";
    public static final String ERRORS_KEY = "errors";
    public static final String SENDING_RESULT_KEY = "sendingResult";
    public static final String SENDING_RESULT_CODE_KEY = "sendingResultCode";
    public static final String XML_HEADER_PROPERTIES = "xmlHeaderProperties";

    /**
     * A cap of 0 disables trimming entirely, as checked in addErrorDesc.
     */
    static final int DEFAULT_MAX_SAME_TYPE_ERR = 50;

    /**
     * No method here clears these flags or the counter, so they only move toward true and upward.
     */
    private boolean errorOccured = false;
    private boolean fatalErrorOccured = false;
    private int fatalErrorsLogged = 0;

    private String appName = "-";
    private String pvmVersion = "-";

    /**
     * Both dates default to construction time until the setters are called.
     */
    private Date startProcessingDate = new Date();
    private Date endProcessingDate = new Date();

    /**
     * When null, no sort happens before trimming, so the description just added is the one
     * removed.
     */
    private Comparator<ValidationDescription> errorSorter;

    // error description objects grouped by error code
    protected Map<Integer, List<ValidationDescription>> errorsByCode = new HashMap<>();

    // summary error description occurrence sorted by their code (needed by templates)
    protected SortedMap<Integer, ValidationDescriptionOccurrence> errorsSummaryMap = new TreeMap<>();

    /**
     * A null list means no code is ignored.
     */
    private List<Integer> errorIgnoreList;
    private int maxSameTypeError = DEFAULT_MAX_SAME_TYPE_ERR;

    private int sendingResult = SendingResult.ENTRY_PENDING;

    private long pseudonymCount = 0L;
    private long emptyPseudonymCount = 0L;

    private Properties xmlHeaderProperties;

    public DefaultProcessingResult() {
        this(null);
    }

    public DefaultProcessingResult(final List<Integer> list) {
        this.errorIgnoreList = list;
    }

    /**
     * Adds an error description, but only if it does not match a code on the ignorelist
     */
    @Override
    public void addErrorDesc(final ValidationDescription errorDetail) {
        // Ignored and null descriptions set no flags, are not logged and are not counted.
        if (errorDetail == null || isInIgnoreList(errorDetail.getCode())) {
            return;
        }

        errorOccured = true;
        // Once a fatal description has been seen, the flag stays true.
        fatalErrorOccured = fatalErrorOccured || errorDetail.isFatal();
        // Logging happens before the cap is applied, so fatal descriptions that are trimmed later
        // can still be logged.
        logFatalError(errorDetail);

        final int code = errorDetail.getCode();

        // The first description of a code creates entries in both maps, so the two maps always
        // share the same key set.
        if (errorsSummaryMap.containsKey(code)) {
            final int count = errorsSummaryMap.get(code).incrementAndGetOccurrence(errorDetail);
            // add error description
            final List<ValidationDescription> errors = errorsByCode.get(code);
            errors.add(errorDetail);

            // For example, with a cap of 50 and a returned count of 51, the list has just grown by
            // one, is sorted if a sorter is set, and loses its last element, so it stays at its
            // size at the cap while the summary keeps counting.
            if (maxSameTypeError != 0 && count > maxSameTypeError) {
                if (errorSorter != null) {
                    errors.sort(errorSorter);
                }

                errors.removeLast();
            }

        } else {
            errorsSummaryMap.put(code, new ValidationDescriptionOccurrence(errorDetail));
            final List<ValidationDescription> errors = new ArrayList<>();
            errorsByCode.put(code, errors);
            // add error description
            errors.add(errorDetail);
        }
    }

    private void logFatalError(final ValidationDescription errorDetail) {
        // At most 50 fatal descriptions are logged with debug on, 3 otherwise; the counter is
        // shared by both modes.
        if (errorDetail.isFatal() && fatalErrorsLogged < (LOGGER.isDebugEnabled() ? 50 : 3)) {
            fatalErrorsLogged++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Fatal validation error {}[{}]: {}",
                        errorDetail.getCode(), errorDetail.getSourceRef(), errorDetail.getErrorMsg());
            } else {
                // StringUtils.abbreviate cuts the message to 20 characters including the trailing
                // ellipsis.
                LOGGER.info("Fatal validation error {}: {}",
                        errorDetail.getCode(), StringUtils.abbreviate(errorDetail.getErrorMsg(), 20));
            }
        }
    }

    private boolean isInIgnoreList(final int code) {
        return errorIgnoreList != null && errorIgnoreList.contains(code);
    }

    @Override
    public String addContribution(final Map<String, Object> reportContext) {
        // A new map is built on each call, so earlier contributions are not changed by later
        // errors.
        final Map<String, Object> map = new HashMap<>();

        map.put("application", getAppName());
        map.put("pvmVersion", getPvmVersion());
        map.put("startProcessing", getStartProcessingDate());
        map.put("endProcessing", getEndProcessingDate());
        map.put("anyError", isThereAnyError());
        map.put("anyFatalError", isThereAnyFatalError());

        // Expose/keep the data structure of errorsSummary and errors the same. Unmodifiable, for consistency's sake
        map.put(ERRORS_SUMMARY_KEY, Collections.unmodifiableCollection(errorsSummaryMap.values()));
        // Summary values keep ascending code order from the TreeMap, while the errors list follows
        // the HashMap iteration order of codes.
        map.put(ERRORS_KEY, Collections.unmodifiableList(getAllErrors()));

        // Both the translated key and the raw code are exposed, so templates can use either.
        final String sendingResultKey = TranslationKeys.sendingResultToKeyForReport(sendingResult);
        map.put(SENDING_RESULT_KEY, sendingResultKey);

        map.put(SENDING_RESULT_CODE_KEY, sendingResult);

        map.put("pseudonymCount", pseudonymCount);
        map.put("emptyPseudonymCount", emptyPseudonymCount);

        // The key is absent when no header property was ever added.
        if (xmlHeaderProperties != null) {
            map.put(XML_HEADER_PROPERTIES, xmlHeaderProperties);
        }

        reportContext.put(REPORT_KEY, map);

        return REPORT_KEY;
    }

    /**
     * Returns a new list on each call; within a code, descriptions keep insertion order, or the
     * sorter's order after a trim.
     */
    public List<ValidationDescription> getAllErrors() {
        final List<ValidationDescription> allErrors = new ArrayList<>();
        for (List<ValidationDescription> errorsInCategory : errorsByCode.values()) {
            allErrors.addAll(errorsInCategory);
        }
        return allErrors;
    }

    @Override
    public void addEmptyPseudonym() {
        emptyPseudonymCount++;
    }

    @Override
    public void addGeneratedPseudonym() {
        pseudonymCount++;
    }

    @Override
    public void addHeaderProperty(final String key, final String value) {
        // Created lazily on the first header property.
        if (xmlHeaderProperties == null) {
            xmlHeaderProperties = new Properties();
        }
        xmlHeaderProperties.setProperty(key, value);
    }

    /**
     * Iterates a copy, so removing through it leaves the stored errors untouched.
     */
    public Iterator<ValidationDescription> iterErrors() {
        return getAllErrors().iterator();
    }

    public Iterator<ValidationDescriptionOccurrence> iterErrorsSummary() {
        return errorsSummaryMap.values().iterator();
    }

    @Override
    public boolean isThereAnyError() {
        return errorOccured;
    }

    @Override
    public boolean isThereAnyFatalError() {
        return fatalErrorOccured;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getPvmVersion() {
        return pvmVersion;
    }

    @Override
    public void setPvmVersion(final String pvmVersion) {
        this.pvmVersion = pvmVersion;
    }

    public Date getStartProcessingDate() {
        return startProcessingDate;
    }

    @Override
    public void setStartProcessingDate(final Date startProcessingDate) {
        this.startProcessingDate = startProcessingDate;
    }

    public Date getEndProcessingDate() {
        return endProcessingDate;
    }

    @Override
    public void setEndProcessingDate(final Date endProcessingDate) {
        this.endProcessingDate = endProcessingDate;
    }

    public List<Integer> getErrorIgnoreList() {
        return errorIgnoreList;
    }

    /**
     * Affects only descriptions added afterwards; already stored errors are not filtered.
     */
    public void setErrorIgnoreList(final List<Integer> errorIgnoreList) {
        this.errorIgnoreList = errorIgnoreList;
    }

    /**
     * Lists already longer than a newly lowered cap are not shortened; each later addition adds
     * one entry and removes one.
     */
    public void setMaxSameTypeError(final int maxSameTypeError) {
        this.maxSameTypeError = maxSameTypeError;
    }

    public void setErrorSorter(final Comparator<ValidationDescription> sorter) {
        this.errorSorter = sorter;
    }

    @Override
    public void setSendingResult(final int sendingResult) {
        this.sendingResult = sendingResult;
    }

    @Override
    public long getGeneratedPseudonymCount() {
        return pseudonymCount;
    }

    @Override
    public long getEmptyPseudonymCount() {
        return emptyPseudonymCount;
    }

}

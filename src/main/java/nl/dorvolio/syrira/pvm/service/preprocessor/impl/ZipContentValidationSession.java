/*
 * Checks an archive's entry names against a list of file-name patterns and records what was found,
 * missing or unexpected. Callers pass each entry name to matchContents, then call
 * allMandatoryFilesPresent once every entry has been seen; both write failures into one ordered
 * error map. getErrorKey, asGrid and toString then read the shared matches, errors and unmatched
 * list to give a message key and a padded table.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipContentValidationSession {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZipContentValidationSession.class);
	private File zip;
	private final List<FileMatcherExpression> unmatchedFileMatchers = new LinkedList<>();
	/**
	 * Matchers still offered to entries; a once-only matcher leaves this list after its first
	 * match, so a second entry of that kind is counted as unexpected.
	 */
	private final List<FileMatcherExpression> expressions = new LinkedList<>();
	/**
	 * Keyed by entry name, so an entry name given twice keeps only its last matcher.
	 */
	private final Map<String,FileMatcherExpression> matches = new HashMap<>();
	/**
	 * Insertion order matters because getErrorKey uses the first error recorded.
	 */
	private final Map<String,EntryError> errors = new LinkedHashMap<>(); 
	private final Map<ZipContentValidationSession.EntryError, String> errorToKeyMapping = new EnumMap<ZipContentValidationSession.EntryError, String>(EntryError.class);
	
	ZipContentValidationSession(List<? extends FileMatcherExpression> matcherExpressions, String unexpectedKey, String missingKey) {
		this.unmatchedFileMatchers.addAll(matcherExpressions);
		this.expressions.addAll(matcherExpressions);
		errorToKeyMapping.put(EntryError.UNEXPECTED, unexpectedKey);
		errorToKeyMapping.put(EntryError.MISSING, missingKey);		
	}
	
	private static enum EntryError {
		MISSING, UNEXPECTED;
	}

	/**
	 * Tries the expressions in list order and stops at the first pattern that matches the whole
	 * entry name; null or empty patterns are skipped. For example, the pattern "pakbon\.txt"
	 * matches "pakbon.txt", but "dir/pakbon.txt" matches nothing and is recorded as unexpected.
	 */
	public boolean matchContents(String entryName) {
		for( FileMatcherExpression f : expressions ) {
			String expr = f.getFileMatchExpression();
			if( expr != null && !expr.isEmpty() && Pattern.matches(expr, entryName) ) {
				LOGGER.debug( "Matching regular expression for file '{}' is '{}'", entryName, expr );
				matches.put(entryName, f);
				unmatchedFileMatchers.remove(f);
				if( f.isOnlyOnce() ) {
					expressions.remove(f);
				}
				return true;
			}
		}
		errors.put(entryName, EntryError.UNEXPECTED);
		return false;
	}

	public boolean allMandatoryFilesPresent() {
		// Each mandatory matcher that no entry matched is recorded as missing, keyed by its
		// pattern, in no set order.
		final Set<FileMatcherExpression> missingMandatory = unmatchedFileMatchers.stream().filter(FileMatcherExpression::isMandatory).collect(Collectors.toSet());
		missingMandatory.forEach(e -> errors.put(e.getFileMatchExpression(), EntryError.MISSING));
		return missingMandatory.isEmpty();
	}

	@SuppressWarnings("nls")
	String getErrorKey() {
		// Maps the first recorded error to its configured key, or gives null when nothing failed;
		// an unexpected entry recorded during matching wins over a missing file recorded later.
		return errors.values()
				     .stream()
				     .findFirst()
				     .map(errorToKeyMapping::get)
				     .orElse(null);
	}

	@SuppressWarnings("nls")
	public void setZip(File zip) {
		this.zip = zip;
	}

	/**
	 * Get a list containing a line for every entry we've encountered.<br>
	 * Every line contains<ul>
	 * <li>the filename, or the expected pattern for a missing file</li>
	 * <li>the type of resource (mandatory, optional or unexpected)</li>
	 * <li>the result (OK or FAIL)</li>
	 * <li>the situation encountered (found or missing)</li>
	 * </ul>
	 * @return the list of data
	 */
	List<String[]> asGrid() {
		final List<String[]> grid = new ArrayList<>();
		matches.forEach((key, value) -> grid.add(new String[] { key, value.isMandatory() ? "mandatory" : "optional", "OK",
				"found" }));
		errors.forEach((key, value) -> grid.add(new String[] { key, EntryError.MISSING == value ? "mandatory" : "unexpected", "FAIL",
				EntryError.MISSING == value ? "missing" : "found" }));
		alignColumnsByPadding(grid);
		return grid;
	}
	
	/**
	 * Pad table cells so all cells of a column have the same width as the largest.
	 * @param grid
	 */
	private void alignColumnsByPadding(List<String[]> grid) {
		// maxIndex starts at 1 and grows to the longest row length during the first column pass,
		// so every column is visited. Each column is padded to its widest cell: with "a.xml" and
		// "pakbon.txt", the first becomes "a.xml" plus five spaces.
		int maxIndex = 1;
		for( int i = 0; i < maxIndex; i++ ) {
			int max = 0;
			for( String[] l : grid ) {
				if( l.length > maxIndex ) {
					maxIndex = l.length;
				}
				if( i < l.length && l[i].length() > max ) {
					max = l[i].length();
				}
			}
			for( String[] l : grid ) {
				if( i < l.length ) {
					l[i] = StringUtils.rightPad(l[i], max);
				}
			}
		}
	}
	
	
	@SuppressWarnings("nls")
	@Override
	public String toString() {
		if( zip == null ) {
			return "Incomplete " + matches.size() + ":" + errors.size();
		}
		if( getErrorKey() == null ) {
			// The second number counts matchers that were never matched, not all matchers.
			return zip.toString() + " validated " + matches.size() + "/" + unmatchedFileMatchers.size();
		}
		final StringBuilder builder = new StringBuilder();
		builder.append(getErrorKey());
		builder.append(" for file ");
		builder.append(zip);
		builder.append("\n\n");
		for( String[] s : asGrid() ) {
			for( int i = 0; i < s.length; i++ ) {
				if( i > 0 ) {
					builder.append(" | ");
				}
				builder.append(s[i]);
			}
			builder.append("\n");
		}
		return builder.toString();
	}
	
}

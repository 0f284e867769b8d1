package nl.dorvolio.syrira.pvm.service.formulas.impl;

import nl.dorvolio.syrira.pvm.service.formulas.Formulas;

import org.apache.commons.lang3.StringUtils;

/**
 * Name normalisation rules.
 */
public class NameNormalisationRulesImpl implements NameNormalisationRules {

	// Maximum number of normalisation passes before giving up
	// @see setMaxIterationCount()
	private int maxIterationCount;
	/**
	 * Must be set before applyNormalisationRules; the last step encodes and normalizes through it.
	 */
	private Formulas formulas;

	public void setFormulas(Formulas formulas) {
		this.formulas = formulas;
	}
    /**
	 * Fix abbreviations.
	 * Just taking the portion after the dot, followed by a whitespace.
     *
	 * Expected input:     String which may have an abbreviation at the front followed by an actual name
	 * Example input:      "d. toot"
	 * Expected Output:    The name after this format, with any extra spaces removed
	 * Example Output:     "toot"
	 */
    public String ruleWf1 (String inputString) {
		String result = inputString;
		// Applies only when the second character is a dot; "d.toot" also gives "toot", while "de.
		// x" is left unchanged.
		if (inputString.length() > 1 && inputString.charAt(1) == '.') {
			result = StringUtils.trim(StringUtils.substringAfter(inputString, "."));
		}
		return result;
	}

	/**
	 * Take the part after the dash for women.
	 * When the gender code is "2" and the input contains exactly one dash, the part after
	 * the dash is used if it is at least 3 characters long and contains at least 3 letters.
	 * <p>
	 * Expected input:     Name (female) with a dash in the middle
	 * Example input:      "aaa-bbb"
	 * Expected Output:    The part after the dash
	 * Example Output:     "bbb"
	 */
	public String ruleWf0(String inputString, String cgeslacht) {
		String result = inputString;
		// A null cgeslacht throws NullPointerException here.
		if (cgeslacht.equals("2")
			&& StringUtils.countMatches(inputString, "-") == 1) {
			// get the text after the dash
			String afterDash = StringUtils.substringAfter(inputString, "-");
			if (afterDash.length() >= 3) {
				// isAlpha is false for apostrophes and spaces, so such names go through the letter
				// count below; for example, "O'hara" has 5 letters.
				if (StringUtils.isAlpha(afterDash)) { // if it's an alpha string
					result = StringUtils.trim(afterDash);
				} else {
					// count the number of alpha characters within the string
					// this accepts apostrophes within a name, like: "aaa-O'hara"
					int countAlpha = 0;
					for (int i = 0; i < afterDash.length(); i++) {
						char[] c = {afterDash.charAt(i)}; 
						if (StringUtils.isAlpha(new String(c))) {
							countAlpha++;
						}
					}
					if (countAlpha >= 3) {
						result = StringUtils.trim(afterDash);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Remove a leading 'tussenvoegsel'.
	 * When several entries of the list match, the last matching one is used.
	 * <p>
	 * Expected  input:     String starting with a 'tussenvoegsel' followed by a name
	 * Example   input:     "VAN DORP"
	 * Expected  Output:    the name in the string, just behind the tussenvoegsel, without extra spaces
	 * Example   Output:    "DORP"
	 */
	public String ruleWf2(String inputString) {
		String result = inputString;
		// Each entry ends in a space, so "VANDAM" is not cut. Matching is case-sensitive, so the
		// input must already be upper case. Only one prefix is removed per call; the loop in
		// applyNormalisationRules removes the rest.
		final String[] tussenvoegsels = {"V ", "D ", "T ",
				"DE ", "EL ", "VD ", "MC ", "IN ", "OP ",
				"'T ", "VAN ", "DER ", "DEN ", "TEN ", "TER ", "HET ", "IN'T ", "VAN'T "};
		for (int i = 0; i < tussenvoegsels.length; i++) {
			if (inputString.startsWith(tussenvoegsels[i])) {
				result = StringUtils.trim(StringUtils.substringAfter(inputString, tussenvoegsels[i]));
			}
		}
		return result;
	}

	/**
	 * Replace all invalid characters in name.
	 * Characters are mapped to their universal name characters; invalid ones are dropped
	 * and the end is padded with spaces.
	 */
	protected String ruleReplaceInvalidCharacters(String inputString) {
		// Normalization changes the byte array in place and the returned rejected bytes are
		// ignored. Dropped characters end up as trailing spaces of the same total length.
		byte[] in = formulas.encodeTo8859_1(inputString);
		formulas.universalNameChars(in);
		return formulas.decodeFrom8859_1(in);
	}

	/**
	 * Apply the name normalisation rules, called sequentially.
	 * Returns null when the name is still changing when the iteration limit is reached.
	 */
	@Override
	public String applyNormalisationRules(String inputString, String cgeslacht) {

		String normalisationResult = ruleWf0(inputString, cgeslacht);

		// With n, at most n passes run; a name that still changed in the n-th pass gives null. For
		// example, "VAN DER DORP" needs n of at least 2.
		int counter = maxIterationCount;
		String original;
		do {
			original = normalisationResult;
			normalisationResult = ruleWf1(normalisationResult);

			if (!original.equals(normalisationResult)) {
				// Moving original forward means the loop condition only sees changes made after
				// the first ruleWf1 of this pass.
				original = normalisationResult;
				normalisationResult = ruleWf1(normalisationResult);
			}

			normalisationResult = ruleWf2(normalisationResult);

			if (!original.equals(normalisationResult)) {
				normalisationResult = ruleWf2(normalisationResult);
			}

			if (--counter == 0 && !original.equals(normalisationResult)) {
				return null;
			}
		} while (!original.equals(normalisationResult));

		// Runs once after the prefixes are stripped and before the character mapping, so "IJ" must
		// still be upper case here.
		normalisationResult = ruleWf3(normalisationResult);

		return ruleReplaceInvalidCharacters(normalisationResult);
	}

	/**
	 * Expected input:     String that may contain an 'IJ' at any place
	 * Example input:      "IJ "
	 * Expected Output:    The same string, except that every occurrence of 'IJ' (two-character) has been replaced with 'Y'.
	 * Example Output:     "Y "
	 */
	public String ruleWf3(String inputString) {
		// For example, "DIJK" becomes "DYK".
		return inputString.replace("IJ", "Y");
	}

	public void setMaxIterationCount(int maxIterationCount) {
		this.maxIterationCount = maxIterationCount;
	}
}

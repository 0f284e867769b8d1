/*
 * Checks three Formulas helpers on a fresh instance: birth date validation, ISO-8859-1 encoding
 * and the iteration limit of name normalisation, the last after wiring normalisation rules and a
 * character normalizer into it by hand.
 */
package nl.dorvolio.syrira.pvm.service.formulas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import nl.dorvolio.syrira.pvm.service.formulas.impl.DisCharacterNormalizerImpl;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRulesImpl;

import org.junit.jupiter.api.Test;

class FormulasTest {

	private final Formulas formulas = new Formulas();

	@Test
	void dateOfBirthMustBeExactlyADate() {
		// Must be exactly eight digits forming a real date: 1984-02-29 exists, 1985-02-29 does
		// not, and a date in 1890 is refused.
		assertTrue(formulas.isValidDateOfBirthFormat("19800101"));
		assertTrue(formulas.isValidDateOfBirthFormat("19840229"));
		assertFalse(formulas.isValidDateOfBirthFormat("19800101xx"));
		assertFalse(formulas.isValidDateOfBirthFormat("1980011"));
		assertFalse(formulas.isValidDateOfBirthFormat("19850229"));
		assertFalse(formulas.isValidDateOfBirthFormat("18901231"));
	}

	@Test
	void iso8859EncodingHasOneByteperCharacter() {
		// The emoji is one code point in two chars yet yields one '?' byte, so these 4 chars give
		// 3 bytes.
		assertArrayEquals(new byte[] { 'a', '?', 'b' }, formulas.encodeTo8859_1("a\uD83D\uDE00b"));
	}

	@Test
	void iterationLimitGivesUpOnlyOnANameThatIsStillChanging() {
		// Rules and formulas refer to each other, so both links are set before normalizeName is
		// called.
		NameNormalisationRulesImpl rules = new NameNormalisationRulesImpl();
		rules.setFormulas(formulas);
		formulas.setNameNormalisationRules(rules);
		formulas.setCharacterNormalizer(new DisCharacterNormalizerImpl());

		rules.setMaxIterationCount(1);
		assertEquals("JANSEN", formulas.normalizeName("JANSEN", "1"));
		// With one iteration the multi-part name is still changing and gives null, while an
		// unchanged name passes; two iterations are enough for it.
		assertNull(formulas.normalizeName("VAN DER DORP", "1"));
		rules.setMaxIterationCount(2);
		assertEquals("DORP", formulas.normalizeName("VAN DER DORP", "1").trim());
		assertEquals("BAKKER", formulas.normalizeName("DE VRIES-BAKKER", "2").trim());
	}
}

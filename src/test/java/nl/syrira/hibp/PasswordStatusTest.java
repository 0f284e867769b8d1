/*
 * Feeds PasswordStatus range answers in the Have I Been Pwned format, made of lines of hash suffix
 * and count, for one fixed password.
 */
package nl.syrira.hibp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PasswordStatusTest {

	private static final String SHA1 = PasswordStatus.stringToSHA1("welkom01");

	@Test
	void countsTheBreachesOfTheOwnSuffixAndIgnoresPadding() {
		// The answer lists suffixes: the SHA-1 hex without its first five characters.
		String suffix = SHA1.substring(5);
		// The own suffix appears in lower case, between a comment line and other suffixes; only
		// its count of 12 must be taken.
		PasswordStatus pwned = status("## comment\r\n0018A45C4D1DEF81644B54AB7F969B88D65:3\r\n"
				+ suffix.toLowerCase() + ":12\r\n00D4F6E8FA6EECAD2A3AA415EEC418D38EC:0\r\n");
		assertTrue(pwned.isPowned());
		assertEquals(12, pwned.getBreaches());

		// A count of 0 for the own suffix is padding and does not make the password pwned.
		PasswordStatus padded = status("0018A45C4D1DEF81644B54AB7F969B88D65:3\r\n" + suffix + ":0\r\n");
		assertFalse(padded.isPowned());

		assertThrows(UncheckedIOException.class, () -> new PasswordStatus(SHA1, null));
	}

	private static PasswordStatus status(String answer) {
		return new PasswordStatus(SHA1, new ByteArrayInputStream(answer.getBytes(StandardCharsets.US_ASCII)));
	}
}

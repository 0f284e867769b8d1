/*
 * Gathers string, encoding, date and hashing helpers. Each thread gets its own digest instances,
 * and text is turned into ISO-8859-1 bytes before MD5 hashing, so the hash depends on that byte
 * form. Name normalisation, character normalisation and the eleven check are handed to
 * collaborators, which must be injected through the setters before those methods are called.
 * NameNormalisationRulesImpl calls back into encodeTo8859_1, universalNameChars and
 * decodeFrom8859_1.
 */
package nl.dorvolio.syrira.pvm.service.formulas;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.dorvolio.syrira.pvm.service.formulas.impl.CharacterNormalizer;
import nl.dorvolio.syrira.pvm.service.formulas.impl.ElevenProof;
import nl.dorvolio.syrira.pvm.service.formulas.impl.MD5;
import nl.dorvolio.syrira.pvm.service.formulas.impl.MD5Impl;
import nl.dorvolio.syrira.pvm.service.formulas.impl.NameNormalisationRules;
import nl.syrira.core.crypto.SHA256;
import nl.syrira.core.crypto.SHA3;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Formulas {
	protected static Logger LOGGER = LoggerFactory.getLogger(Formulas.class);

	private NameNormalisationRules nameNormalisationRules;

	private CharacterNormalizer characterNormalizer;

	private ElevenProof elevenProof;

	/**
	 * Each thread builds its own digest on its first get(), so concurrent callers never share an
	 * instance. A missing algorithm shows up as IllegalStateException at that first use, not at
	 * construction.
	 */
	private ThreadLocal<MD5> md5 = ThreadLocal.withInitial(() -> {
			try {
				return new MD5Impl();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("Could not initialize MD5 digest", e);
			}
	});

	private ThreadLocal<SHA256> sha256 = ThreadLocal.withInitial(() -> {
		try {
			return new SHA256();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Could not initialize SHA256 digest", e);
		}
	});

	private ThreadLocal<SHA3> sha3 = ThreadLocal.withInitial(() -> {
		try {
			return new SHA3();
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new IllegalStateException("Could not initialize SHA3 digest", e);
		}
	});

	private Charset csIso8859_1 = Charset.forName("ISO-8859-1");

	public Formulas() {
		// Registers the BouncyCastle provider once per JVM; later instances find it under "BC" and
		// skip the step.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Replaces the MD5 only for the calling thread; other threads still build an MD5Impl lazily.
	 */
	public void setMd5(MD5 md5) {
		this.md5.set(md5);
	}

	public void setNameNormalisationRules(NameNormalisationRules nameNormalisationRules) {
		this.nameNormalisationRules = nameNormalisationRules;
	}

	public byte[] sha256(byte[] input) {
		return sha256.get().hash(input);
	}

	public byte[] sha3(byte[] input) {
		return sha3.get().hash(input);
	}

	public String normalizeName(String inputString, String cgeslacht) {
		return nameNormalisationRules.applyNormalisationRules(inputString, cgeslacht);
	}

	public String allTrim(String inputString) {
		return StringUtils.trim(inputString);
	}

	public String decodeFrom8859_1(byte[] in) {
		CharBuffer buf = csIso8859_1.decode(ByteBuffer.wrap(in));
		return buf.toString();
	}

	public boolean elevenProof(String inputString) {
		return elevenProof.isValid(inputString);
	}

	public byte[] encodeTo8859_1(String in) {
		ByteBuffer buf = csIso8859_1.encode(in);
		// Charset.encode may return a buffer whose backing array is longer than its content, so
		// only the bytes up to limit are copied. Characters outside ISO-8859-1 become the
		// charset's replacement byte.
		return Arrays.copyOf(buf.array(), buf.limit());
	}

	public boolean isConsistsOnlyOfSpaces(String testString) {
		return StringUtils.isBlank(testString);
	}

	public boolean isConsistsOnlyOfZerosSpaces(String testString) {
		// An empty string gives true and null gives false, because containsOnly rejects null. For
		// example, "0 0" is true and "01" is false.
		if (testString != null && testString.length() == 0) {
			return true;
		}

		return StringUtils.containsOnly(testString, ' ', '0');
	}

	public boolean isValidDateOfBirthFormat(String dateOfBirth) {

		// Anything other than exactly eight digits is rejected before parsing; a null argument
		// throws here.
		if (!dateOfBirth.matches("\\d{8}")) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as month 13 instead of rolling them
		// over, which ends in ParseException.
		sdf.setLenient(false);
		boolean valid = true;

		try {
			Date parsedDate = sdf.parse(dateOfBirth);
			// A 29 February date also gets the leap-year check, besides the 1891 and future
			// bounds below.
			if (dateOfBirth.substring(4, 8).equals("0229")) {
				if (!isLeapYear(Integer.parseInt(dateOfBirth.substring(0, 4)))) {
					valid = false;
				}
			}
			// Month 0 is January, so the earliest accepted date is 18910101; "18901231" parses but
			// fails here.
			if (parsedDate.before(new GregorianCalendar(1891, 0, 1).getTime())) {
				valid = false;
			}
			if (parsedDate.after(new Date())) {
				valid = false;
			}
		} catch (ParseException e) {
			valid = false;
		}

		return valid;
	}

	public String left(String inputString, int length) {
		return StringUtils.left(inputString, length);
	}

	/**
	 * Pads the input with spaces on the right, then truncates it to the given length.
	 */
	public String lJust(String inputString, int length) {
		// For example, "AB" with 4 gives "AB  ", and "ABCDEF" with 4 gives "ABCD".
		return left(inputString + space(length), length);
	}

	public String notUpperMD5(String inputString) {
		return md5.get().hashData(encodeTo8859_1(inputString));
	}

	/**
	 * Uppercases with the default locale before encoding, so "abc" and "ABC" give the same hash,
	 * unlike notUpperMD5.
	 */
	public String md5(String inputString) {
		String inputUpper = upper(inputString);
		return md5.get().hashData(encodeTo8859_1(inputUpper));
	}

	/**
	 * The input array is rewritten in place, and the return value holds the rejected bytes, not
	 * the normalized text.
	 */
	public byte[] universalNameChars(byte[] input) {
		return characterNormalizer.normalize(input);
	}

	/**
	 * For example, "42" with 5 gives "00042"; longer input comes back unchanged.
	 */
	public String nullStr(String inputString, int length) {
		return StringUtils.leftPad(inputString, length, '0');
	}

	public String right(String inputString, int length) {
		return StringUtils.right(inputString, length);
	}

	/**
	 * For example, "AB" with 4 gives "  AB", and "ABCDE" with 3 keeps the last three characters,
	 * "CDE".
	 */
	public String rJust(String inputString, int length) {
		return right(space(length) + inputString, length);
	}

	public void setCharacterNormalizer(CharacterNormalizer characterNormalizer) {
		this.characterNormalizer = characterNormalizer;
	}

	public String space(int numberOfSpaces) {
		String result = "";
		for (int i = 0; i < numberOfSpaces; i++) {
			result += " ";
		}
		return result;
	}

		/***
	 * Check whether a year is a leapyear. Input year can be a 4-digit or a
	 * 2-digit year number.
	 * 
	 * @param year 4-digit or 2-digit year number
	 * @return true is year is a leapyear.
	 */
	public boolean isLeapYear(final int year) {
		GregorianCalendar c = (GregorianCalendar) GregorianCalendar.getInstance();
		return c.isLeapYear(adjustYear(year));
	}

	/**
	 * Convert a 2-digit year number to a 4-digit year number No changes are made to
	 * a 4-digit year number. Algorithm: if the input year is at most 40, then add
	 * 2000. Otherwise, add 1900.
	 * 
	 * @param year calendar year number
	 * @return the year number adjusted to a 4-digit value.
	 */
	private int adjustYear(final int year) {
		// Trace: 40 gives 2040, 41 gives 1941, and 1900 stays 1900, which is not a leap year.
		if (year >= 100) {
			// ignore years with 4 digits
			return year;
		} else if (year > 40) {
			return year + 1900;
		}
		return year + 2000;
	}

	public String upper(String inputString) {
		return inputString.toUpperCase();
	}

	public void setElevenProof(ElevenProof elevenProof) {
		this.elevenProof = elevenProof;
	}

}

package nl.syrira.core.util.securityutil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;

import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.i18n.PlaceholderKeys;
import nl.syrira.core.certificate.CertificateInfo;

/**
 * Certificate helpers: opening a key store, taking its certificate, names, the self-signed check,
 * the SHA-1 fingerprint, and the validity check that fills the translator placeholders
 * (certificate.validity.startDate/endDate/days.remaining, certificate.issuer[.urlEncoded],
 * date.today and certificate.input.file.path) with dates in the "certificate.date.format" pattern.
 */
public class CertificateUtil {

	/** Translation key of the date pattern (SimpleDateFormat) of the placeholders. */
	public static final String DATE_FORMAT_KEY = "certificate.date.format";
	private static final String DEFAULT_DATE_FORMAT = "dd-MM-yyyy";

	/**
	 * Validity of a certificate today. ABOUT_TO_EXPIRE: valid, but for at most the warning term.
	 */
	public enum Validity {
		VALID, ABOUT_TO_EXPIRE, EXPIRED, NOT_YET_VALID
	}

	private ITranslator translator;
	private int warningTermDays = 35;
	private boolean enableValidityCheck = true;

	/**
	 * Loads a key store file, e.g. getKeyStore("PKCS12", "my.p12", "secret").
	 *
	 * @throws Exception when the file is missing or unreadable, the type unknown or the password
	 *         wrong (an IOException)
	 */
	public KeyStore getKeyStore(String type, String path, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			keyStore.load(in, password == null ? new char[0] : password.toCharArray());
		}
		return keyStore;
	}

	/**
	 * @return the certificate of the one key entry of the key store
	 * @throws KeyStoreException when the store holds no key entry with a certificate, or several
	 */
	public Certificate getSingleCertificate(KeyStore keyStore) throws KeyStoreException {
		Certificate found = null;
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null) {
				if (found != null) {
					throw new KeyStoreException("Key store holds more than one key entry");
				}
				found = keyStore.getCertificate(alias);
			}
		}
		if (found == null) {
			throw new KeyStoreException("Key store holds no key entry with a certificate");
		}
		return found;
	}

	/**
	 * @return the value of the attribute (such as "CN" or "O") of the issuer's name, or ""
	 */
	public String getIssuer(X509Certificate x509, String attr) {
		return new CertificateInfo(x509).getLdapValue(x509.getIssuerX500Principal().getName(), attr);
	}

	/**
	 * @return the common name of the subject, or ""
	 */
	public String getSubjectCommonName(X509Certificate x509) {
		return new CertificateInfo(x509).getSubjectCN();
	}

	/**
	 * @return true when the certificate names itself as issuer and its own key verifies its
	 *         signature
	 */
	public static boolean checkSelfSigned(X509Certificate x509) {
		if (!x509.getIssuerX500Principal().equals(x509.getSubjectX500Principal())) {
			return false;
		}
		try {
			x509.verify(x509.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * @return the SHA-1 of the encoded certificate as upper-case hex pairs joined by ":", like
	 *         "3F:A2:...:09" (59 characters)
	 */
	public static String fingerprintSHA1(X509Certificate x509) throws CertificateEncodingException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(x509.getEncoded());
		return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
	}

	/**
	 * Checks the certificate against today and sets the placeholders (without the file path).
	 */
	public Validity checkValidityAndSetPlaceholders(X509Certificate x509) {
		LocalDate today = LocalDate.now(ZoneId.systemDefault());
		updateTranslatorPlaceholders(x509, today, null);
		try {
			x509.checkValidity();
		} catch (CertificateExpiredException e) {
			return Validity.EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return Validity.NOT_YET_VALID;
		}
		return daysRemaining(x509, today) <= warningTermDays ? Validity.ABOUT_TO_EXPIRE : Validity.VALID;
	}

	/**
	 * Sets the certificate placeholders of the translator for the given day; the p12 path only
	 * when it is not null. Days remaining is negative for an expired certificate.
	 */
	public void updateTranslatorPlaceholders(X509Certificate x509, LocalDate dateToday, String p12Path) {
		if (translator == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat(translator.getTextOrDefault(DATE_FORMAT_KEY, DEFAULT_DATE_FORMAT));
		String issuer = getIssuer(x509, "CN");
		translator.setPlaceholderValue(PlaceholderKeys.DATE_TODAY,
				format.format(Date.from(dateToday.atStartOfDay(ZoneId.systemDefault()).toInstant())));
		translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_VALIDITY_STARTDATE, format.format(x509.getNotBefore()));
		translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_VALIDITY_ENDDATE, format.format(x509.getNotAfter()));
		translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_VALIDITY_DAYS_REMAINING,
				String.valueOf(daysRemaining(x509, dateToday)));
		translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_ISSUER, issuer);
		translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_ISSUER_URLENCODED,
				URLEncoder.encode(issuer, StandardCharsets.UTF_8));
		if (p12Path != null) {
			translator.setPlaceholderValue(PlaceholderKeys.CERTIFICATE_FILE_PATH, p12Path);
		}
	}

	private static long daysRemaining(X509Certificate x509, LocalDate dateToday) {
		LocalDate end = x509.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return ChronoUnit.DAYS.between(dateToday, end);
	}

	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}

	/**
	 * Days before the end of validity from which a certificate counts as about to expire.
	 */
	public int getWarningTermDays() {
		return warningTermDays;
	}

	public void setWarningTermDays(int warningTermDays) {
		this.warningTermDays = warningTermDays;
	}

	/**
	 * Whether the report shows the certificate's validity.
	 */
	public boolean getEnableValidityCheck() {
		return enableValidityCheck;
	}

	public void setEnableValidityCheck(boolean enableValidityCheck) {
		this.enableValidityCheck = enableValidityCheck;
	}
}

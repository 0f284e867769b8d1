package nl.syrira.core.certificate;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Readable details of an X.509 certificate: names from the subject and issuer, validity dates and
 * key. Every text is "" when the certificate, or the attribute asked for, is absent, so a blank
 * placeholder certificate (or none) gives empty texts rather than null.
 */
public class CertificateInfo {

	/** Date pattern of {@link #getNotValidBefore()} and {@link #getNotValidAfter()}. */
	public static final String DEFAULT_DATE_PATTERN = "dd-MM-yyyy";

	private final X509Certificate certificate;

	public CertificateInfo(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public static CertificateInfo of(X509Certificate certificate) {
		return new CertificateInfo(certificate);
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @return the subject's common name (CN), or ""
	 */
	public String getSubjectCN() {
		return getLdapValue(rfc2253(subject()), "CN");
	}

	/**
	 * @return the issuer's common name (CN), or ""
	 */
	public String getIssuerCN() {
		return getLdapValue(rfc2253(issuer()), "CN");
	}

	/**
	 * @return the subject's country (C), or ""
	 */
	public String getCountry() {
		return getLdapValue(rfc2253(subject()), "C");
	}

	/**
	 * @return the whole subject name, comma separated as in "CN=Name, OU=Unit, O=Org, C=NL", or ""
	 */
	public String getSubjectDN() {
		X500Principal subject = subject();
		return subject == null ? "" : subject.toString();
	}

	public String getNotValidBefore() {
		return getNotValidBefore(DEFAULT_DATE_PATTERN);
	}

	public String getNotValidBefore(String datePattern) {
		return format(certificate == null ? null : certificate.getNotBefore(), datePattern);
	}

	public String getNotValidAfter() {
		return getNotValidAfter(DEFAULT_DATE_PATTERN);
	}

	public String getNotValidAfter(String datePattern) {
		return format(certificate == null ? null : certificate.getNotAfter(), datePattern);
	}

	/**
	 * @return the public key algorithm, such as "RSA", or ""
	 */
	public String getAlgorithm() {
		PublicKey key = publicKey();
		return key == null || key.getAlgorithm() == null ? "" : key.getAlgorithm();
	}

	/**
	 * @return the key size in bits (RSA modulus, EC field, DSA prime), or 0 when unknown
	 */
	public int getKeyBits() {
		PublicKey key = publicKey();
		if (key instanceof RSAKey rsa) {
			return rsa.getModulus().bitLength();
		} else if (key instanceof ECKey ec) {
			return ec.getParams().getCurve().getField().getFieldSize();
		} else if (key instanceof DSAKey dsa && dsa.getParams() != null) {
			return dsa.getParams().getP().bitLength();
		}
		return 0;
	}

	/**
	 * The value of the first attribute of the given type in an RFC 2253 name, such as
	 * {@code getLdapValue("CN=A,OU=B,OU=C", "OU")} = "B". The type is matched ignoring case.
	 *
	 * @return the value, or "" when the name lacks the attribute or cannot be parsed
	 */
	public String getLdapValue(String rfc2253Name, String attrType) {
		if (rfc2253Name == null || rfc2253Name.isEmpty() || attrType == null) {
			return "";
		}
		try {
			List<Rdn> rdns = new LdapName(rfc2253Name).getRdns();
			// LdapName lists the RDNs right to left; the first one in the text is the last here
			for (int i = rdns.size() - 1; i >= 0; i--) {
				for (Attribute attribute : Collections.list(rdns.get(i).toAttributes().getAll())) {
					if (attrType.equalsIgnoreCase(attribute.getID())) {
						// a value given as #hex (an attribute without a name) is not text
						return attribute.get() instanceof String value ? value : "";
					}
				}
			}
		} catch (NamingException e) {
			return "";
		}
		return "";
	}

	/**
	 * One line with subject, issuer, serial number and validity, for logs and for matching.
	 */
	@Override
	public String toString() {
		if (certificate == null) {
			return "CertificateInfo[none]";
		}
		BigInteger serial = certificate.getSerialNumber();
		return "CertificateInfo[subject=" + getSubjectDN()
				+ "; issuer=" + getIssuerCN()
				+ "; serial=" + (serial == null ? "" : serial.toString(16))
				+ "; valid=" + getNotValidBefore("yyyy-MM-dd HH:mm") + " - " + getNotValidAfter("yyyy-MM-dd HH:mm")
				+ "]";
	}

	private X500Principal subject() {
		return certificate == null ? null : certificate.getSubjectX500Principal();
	}

	private X500Principal issuer() {
		return certificate == null ? null : certificate.getIssuerX500Principal();
	}

	private PublicKey publicKey() {
		return certificate == null ? null : certificate.getPublicKey();
	}

	private static String rfc2253(X500Principal principal) {
		return principal == null ? "" : principal.getName();
	}

	private static String format(Date date, String datePattern) {
		return date == null ? "" : new SimpleDateFormat(datePattern).format(date);
	}
}

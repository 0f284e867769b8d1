/*
 * Answers every certificate query with nothing: null names, dates, key, algorithm and extension
 * data, empty byte arrays, version 0 and -1 for basic constraints. The validity checks and both
 * verify methods throw unconditionally, so code that checks it always treats it as unusable. It
 * holds no state, so all instances answer alike.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A blank certificate: no names, dates, key or extensions. It pads the side-by-side grid of the
 * trusted certificates where one list is shorter than the other, so that column shows empty
 * cells. It can be neither verified nor valid.
 */
class EmptyX509Certificate extends X509Certificate {

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		// It has no dates, so not-yet-valid is reported; the date overload delegates here and
		// gives the same answer for any date.
		throw new CertificateNotYetValidException("Empty certificate");
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		checkValidity();
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public BigInteger getSerialNumber() {
		return null;
	}

	@Override
	public Principal getIssuerDN() {
		return null;
	}

	@Override
	public Principal getSubjectDN() {
		return null;
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return null;
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return null;
	}

	@Override
	public Date getNotBefore() {
		return null;
	}

	@Override
	public Date getNotAfter() {
		return null;
	}

	@Override
	public byte[] getTBSCertificate() {
		return new byte[0];
	}

	@Override
	public byte[] getSignature() {
		return new byte[0];
	}

	@Override
	public String getSigAlgName() {
		return null;
	}

	@Override
	public String getSigAlgOID() {
		return null;
	}

	@Override
	public byte[] getSigAlgParams() {
		return null;
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return null;
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return null;
	}

	@Override
	public boolean[] getKeyUsage() {
		return null;
	}

	@Override
	public int getBasicConstraints() {
		// -1 is the value X509Certificate uses for a certificate that is not a CA.
		return -1;
	}

	@Override
	public byte[] getEncoded() {
		// Certificate.equals and hashCode work from getEncoded, so all instances compare equal and
		// hash alike.
		return new byte[0];
	}

	@Override
	public void verify(PublicKey key) throws CertificateException {
		throw new CertificateException("Empty certificate");
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException {
		throw new CertificateException("Empty certificate");
	}

	@Override
	public String toString() {
		// A fixed name, since there are no fields to print.
		return "EmptyX509Certificate";
	}

	@Override
	public PublicKey getPublicKey() {
		return null;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// With no extensions, none can be critical and unsupported.
		return false;
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return null;
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return null;
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return null;
	}
}

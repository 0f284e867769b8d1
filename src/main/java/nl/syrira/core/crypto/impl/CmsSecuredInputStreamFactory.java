package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import nl.syrira.core.crypto.Keystore;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/**
 * Opens what {@link CmsSecuredOutputStream} wrote: decrypts the envelope with the keystore's key
 * and gives the signed content as a {@link CmsSecuredInputStream}.
 */
public class CmsSecuredInputStreamFactory {

	/**
	 * @param raw the CMS EnvelopedData; closed when the returned stream is closed
	 * @param keystore holds the key of one of the recipients
	 * @throws CmsSecuredStreamException when the data is not CMS enveloped data, is not encrypted
	 *         for the keystore's certificate, or cannot be decrypted
	 */
	public CmsSecuredInputStream openStream(InputStream raw, Keystore keystore) throws CmsSecuredStreamException {
		PrivateKey key = keystore.getPrivateKey();
		if (key == null || !(keystore.getCertificate() instanceof X509Certificate certificate)) {
			throw new CmsSecuredStreamException("Keystore holds no key with an X.509 certificate");
		}
		try {
			CMSEnvelopedDataParser envelope = new CMSEnvelopedDataParser(raw);
			RecipientInformation recipient = envelope.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
			if (recipient == null) {
				throw new CmsSecuredStreamException("Not encrypted for " + certificate.getSubjectX500Principal());
			}
			InputStream decrypted = recipient.getContentStream(
					new JceKeyTransEnvelopedRecipient(key).setProvider(BouncyCastle.PROVIDER)).getContentStream();
			return new CmsSecuredInputStream(decrypted, raw);
		} catch (CMSException | IOException e) {
			if (e instanceof CmsSecuredStreamException cse) {
				throw cse;
			}
			throw new CmsSecuredStreamException("Cannot decrypt CMS enveloped data: " + e.getMessage(), e);
		}
	}
}

package nl.syrira.core.crypto.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * The content of a CMS SignedData stream (as {@link CmsSignedOutputStream} writes it, also inside
 * the envelope of {@link CmsSecuredOutputStream}). The signature is verified when the content has
 * been read to its end: a wrong signature makes that last read fail with a
 * {@link CmsSecuredStreamException}. {@link #findSigner()} then gives the verified signer.
 */
public class CmsSecuredInputStream extends FilterInputStream {

	private final InputStream source;
	private final CMSSignedDataParser parser;
	private X509Certificate signer;
	private CmsSecuredStreamException failure;
	private boolean verified;

	/**
	 * @param signedData stream positioned at a CMS ContentInfo holding SignedData
	 * @param source the stream that {@link #close()} closes: signedData or what it was read from
	 */
	CmsSecuredInputStream(InputStream signedData, InputStream source) throws CmsSecuredStreamException {
		super(null);
		this.source = source;
		try {
			parser = new CMSSignedDataParser(
					new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastle.PROVIDER).build(), signedData);
			CMSTypedStream content = parser.getSignedContent();
			if (content == null) {
				throw new CmsSecuredStreamException("CMS signed data holds no content");
			}
			in = content.getContentStream();
		} catch (CMSException | OperatorCreationException e) {
			throw new CmsSecuredStreamException("Not CMS signed data: " + e.getMessage(), e);
		}
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			verify();
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n < 0) {
			verify();
		}
		return n;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			source.close();
		}
	}

	/**
	 * The signer whose signature over the content was verified. Content not read yet is read (and
	 * dropped) first.
	 *
	 * @return the signer's certificate
	 * @throws UncheckedIOException when the content cannot be read or the signature does not verify
	 */
	public X509Certificate findSigner() {
		try {
			byte[] buffer = new byte[8192];
			while (!verified && read(buffer, 0, buffer.length) >= 0) {
				// drain the content; the end of it verifies the signature
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return signer;
	}

	private void verify() throws CmsSecuredStreamException {
		if (verified) {
			return;
		}
		if (failure != null) {
			throw failure;
		}
		try {
			Store<X509CertificateHolder> certificates = parser.getCertificates();
			X509Certificate found = null;
			for (SignerInformation info : parser.getSignerInfos().getSigners()) {
				@SuppressWarnings("unchecked")
				Collection<X509CertificateHolder> matches = certificates.getMatches(info.getSID());
				if (matches.isEmpty()) {
					throw new CmsSecuredStreamException("Signer certificate not in the CMS data");
				}
				X509CertificateHolder holder = matches.iterator().next();
				if (!info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastle.PROVIDER).build(holder))) {
					throw new CmsSecuredStreamException("Signature does not verify for " + holder.getSubject());
				}
				found = new JcaX509CertificateConverter().setProvider(BouncyCastle.PROVIDER).getCertificate(holder);
			}
			if (found == null) {
				throw new CmsSecuredStreamException("CMS signed data holds no signer");
			}
			signer = found;
			verified = true;
		} catch (CmsSecuredStreamException e) {
			failure = e;
			throw e;
		} catch (CMSException | OperatorCreationException | CertificateException e) {
			failure = new CmsSecuredStreamException("Signature not verified: " + e.getMessage(), e);
			throw failure;
		}
	}
}

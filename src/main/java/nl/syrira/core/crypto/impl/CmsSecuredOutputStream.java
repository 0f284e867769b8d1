/*
 * Streams bytes out as CMS signed data, optionally wrapped in CMS enveloped data. Construction
 * opens the layers from the outside in: first the envelope over the sink when there are
 * recipients, then the signed-data generator over that envelope or directly over the sink. Every
 * write therefore enters the signed layer, and its output is encrypted on the way out. close works
 * from the inside out: the signed layer writes its signer info, the envelope writes its trailer,
 * and the sink is closed last.
 */
package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import nl.syrira.core.crypto.Keystore;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Writes what is written to it as CMS: SignedData (SHA-256, the signer's certificate included)
 * with the content encapsulated, wrapped in EnvelopedData (AES-256, key transport RSA-OAEP) for
 * every recipient. Streaming: nothing is held in memory. Closing it writes the signature and the
 * trailers, then closes the sink. Read it back with {@link CmsSecuredInputStreamFactory}.
 */
public class CmsSecuredOutputStream extends OutputStream {

	private final OutputStream sink;
	/** The envelope over the sink; null when only signing. */
	private final OutputStream envelope;
	/**
	 * The innermost stream, which receives every write; it is never null, because openSigned
	 * either returns a stream or throws.
	 */
	private final OutputStream signed;
	/**
	 * Makes close idempotent, so a second call neither rewrites trailers nor closes the sink
	 * again.
	 */
	private boolean closed;

	/**
	 * Signs with the keystore's key and encrypts for every recipient (at least one).
	 */
	public CmsSecuredOutputStream(OutputStream sink, Keystore signer, Certificate[] recipients) throws IOException {
		// requireRecipients runs before delegation, so a null or empty recipient array fails
		// before any CMS header reaches the sink.
		this(sink, signer, requireRecipients(recipients));
	}

	/**
	 * Signs only (for {@link CmsSignedOutputStream}).
	 */
	protected CmsSecuredOutputStream(OutputStream sink, Keystore signer) throws IOException {
		this(sink, signer, (List<X509Certificate>) null);
	}

	private CmsSecuredOutputStream(OutputStream sink, Keystore signer, List<X509Certificate> recipients) throws IOException {
		PrivateKey key = signer.getPrivateKey();
		// Checked before any layer is opened, so a keystore without a key writes nothing to the
		// sink.
		if (key == null || !(signer.getCertificate() instanceof X509Certificate certificate)) {
			throw new CmsSecuredStreamException("Signer keystore holds no key with an X.509 certificate");
		}
		this.sink = sink;
		// The envelope must exist before the signed layer, because opening the signed layer
		// already writes its header into it.
		this.envelope = recipients == null ? null : openEnvelope(sink, recipients);
		this.signed = openSigned(envelope == null ? sink : envelope, key, certificate);
	}

	private static List<X509Certificate> requireRecipients(Certificate[] recipients) throws CmsSecuredStreamException {
		// Each recipient must be an X.509 certificate with an RSA public key, because key
		// transport below uses RSA-OAEP. The first failing entry aborts the constructor, and the
		// RSA check names its subject.
		if (recipients == null || recipients.length == 0) {
			throw new CmsSecuredStreamException("No recipients to encrypt for");
		}
		List<X509Certificate> list = new ArrayList<>();
		for (Certificate recipient : recipients) {
			if (!(recipient instanceof X509Certificate x509)) {
				throw new CmsSecuredStreamException("Recipient certificate is not X.509");
			}
			if (!"RSA".equals(x509.getPublicKey().getAlgorithm())) {
				throw new CmsSecuredStreamException("Recipient certificate without RSA key: " + x509.getSubjectX500Principal());
			}
			list.add(x509);
		}
		return list;
	}

	private static OutputStream openEnvelope(OutputStream sink, List<X509Certificate> recipients) throws IOException {
		try {
			CMSEnvelopedDataStreamGenerator generator = new CMSEnvelopedDataStreamGenerator();
			// OAEP uses SHA-256 both as the hash and inside MGF1, with the default empty label;
			// one identifier serves all recipients.
			AlgorithmIdentifier oaep = new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(
					PKCSObjectIdentifiers.id_RSAES_OAEP,
					new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
			for (X509Certificate recipient : recipients) {
				generator.addRecipientInfoGenerator(
						new JceKeyTransRecipientInfoGenerator(recipient, oaep).setProvider(BouncyCastle.PROVIDER));
			}
			// One AES-256-CBC content key encrypts the stream, and that key is wrapped once per
			// recipient.
			return generator.open(sink, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
					.setProvider(BouncyCastle.PROVIDER).build());
		} catch (CMSException | CertificateEncodingException | InvalidAlgorithmParameterException e) {
			throw new CmsSecuredStreamException("Cannot encrypt for the recipients: " + e.getMessage(), e);
		}
	}

	private static OutputStream openSigned(OutputStream out, PrivateKey key, X509Certificate certificate) throws IOException {
		try {
			// The signature name follows the key algorithm: an EC key gives SHA256withECDSA, an
			// RSA key gives SHA256withRSA, and a DSA key gives SHA256withDSA.
			String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
			ContentSigner contentSigner = new JcaContentSignerBuilder(algorithm).setProvider(BouncyCastle.PROVIDER).build(key);
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastle.PROVIDER).build())
					.build(contentSigner, certificate));
			// Embedding the signer's certificate lets a reader find and verify the signer from the
			// data alone.
			generator.addCertificates(new JcaCertStore(List.of(certificate)));
			// true encapsulates the content inside the signed data instead of making a detached
			// signature.
			return generator.open(out, true);
		} catch (OperatorCreationException | CMSException | CertificateEncodingException e) {
			throw new CmsSecuredStreamException("Cannot sign with the keystore's key: " + e.getMessage(), e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		signed.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		signed.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		signed.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			// The signed layer must finish first, because its signer info still has to pass
			// through the envelope before the envelope's trailer is written.
			signed.close();
			if (envelope != null) {
				envelope.close();
			}
		} finally {
			// The sink is closed even when finishing a layer throws, so a failed close does not
			// leave it open.
			sink.close();
		}
	}
}

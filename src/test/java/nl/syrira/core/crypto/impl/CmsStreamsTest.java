/*
 * Writes CMS signed streams and signed-and-encrypted streams with keystores built at test time. It
 * then reads them back whole, with the wrong reader, for a key not among the recipients, and after
 * one byte is changed.
 */
package nl.syrira.core.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The CMS readers refuse what was not made for them or was changed.
 */
class CmsStreamsTest {

	/**
	 * The word gevoelige is searched for in the signed output, so this text must appear there
	 * unencrypted.
	 */
	private static final byte[] CONTENT = "<data>gevoelige inhoud die ondertekend is</data>".getBytes(StandardCharsets.UTF_8);

	private static JavaKeystore signer;
	private static JavaKeystore recipient;
	private static JavaKeystore stranger;

	@BeforeAll
	static void keys() throws Exception {
		signer = keystore("CN=Signer");
		recipient = keystore("CN=Recipient");
		stranger = keystore("CN=Stranger");
	}

	/**
	 * Self-signed 2048-bit RSA certificate in an in-memory PKCS#12 store; init must report
	 * success.
	 */
	private static JavaKeystore keystore(String name) throws Exception {
		KeyPair keys = TestKeys.rsa();
		JavaKeystore keystore = new JavaKeystore();
		assertTrue(keystore.init(new ByteArrayInputStream(TestKeys.p12(keys, TestKeys.selfSigned(name, keys), "pw")), "pw"));
		return keystore;
	}

	@Test
	void changedSignedContentFailsAtItsEndAndGivesNoSigner() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (CmsSecuredOutputStream cms = new CmsSignedOutputStream(out, signer)) {
			cms.write(CONTENT);
		}
		byte[] bin = out.toByteArray();
		int at = indexOf(bin, "gevoelige".getBytes(StandardCharsets.UTF_8));
		// Changes one byte of the signed content itself: g becomes G.
		bin[at] = (byte) 'G';

		try (CmsSignedInputStream in = new CmsSignedInputStream(new ByteArrayInputStream(bin))) {
			// The change is only reported once the content has been read to its end.
			assertThrows(CmsSecuredStreamException.class, in::readAllBytes);
		}
		try (CmsSignedInputStream in = new CmsSignedInputStream(new ByteArrayInputStream(bin))) {
			// findSigner reports the same failure, wrapped in an UncheckedIOException.
			UncheckedIOException e = assertThrows(UncheckedIOException.class, in::findSigner);
			assertTrue(e.getCause() instanceof CmsSecuredStreamException);
		}
	}

	@Test
	void envelopeOpensOnlyForItsRecipientsAndNotWhenChanged() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Signs with signer and encrypts for the recipient's certificate only.
		try (CmsSecuredOutputStream cms = new CmsSecuredOutputStream(out, signer, new Certificate[] { recipient.getCertificate() })) {
			cms.write(CONTENT);
		}
		byte[] bin = out.toByteArray();
		try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(new ByteArrayInputStream(bin), recipient)) {
			assertArrayEquals(CONTENT, in.readAllBytes());
			assertEquals(((X509Certificate) signer.getCertificate()).getSubjectX500Principal(),
					in.findSigner().getSubjectX500Principal());
		}

		// A key that is not among the recipients is refused when the stream is opened, before any
		// read.
		assertThrows(CmsSecuredStreamException.class,
				() -> new CmsSecuredInputStreamFactory().openStream(new ByteArrayInputStream(bin), stranger));
		// signed-only reader on an envelope, and a changed byte in the encrypted part
		assertThrows(CmsSecuredStreamException.class, () -> new CmsSignedInputStream(new ByteArrayInputStream(bin)));
		byte[] changed = Arrays.copyOf(bin, bin.length);
		// Flips the lowest bit of the byte 40 from the end; reading the whole stream must then
		// fail with some IOException.
		changed[changed.length - 40] ^= 0x01;
		assertThrows(IOException.class, () -> {
			try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(new ByteArrayInputStream(changed), recipient)) {
				in.readAllBytes();
			}
		});
	}

	/**
	 * Returns the index of the first occurrence of part. The loop stops at data.length -
	 * part.length, so the compared range never runs past the end, and an absent part fails the
	 * test instead of giving -1.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i <= data.length - part.length; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		throw new AssertionError("not found");
	}
}

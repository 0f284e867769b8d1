package nl.syrira.core.crypto.impl;

import java.io.IOException;
import java.io.OutputStream;

import nl.syrira.core.crypto.Keystore;

/**
 * Writes what is written to it as CMS SignedData only (not encrypted), signed with the keystore's
 * key. Read it back with {@link CmsSignedInputStream}.
 */
public class CmsSignedOutputStream extends CmsSecuredOutputStream {

	public CmsSignedOutputStream(OutputStream sink, Keystore signer) throws IOException {
		super(sink, signer);
	}
}

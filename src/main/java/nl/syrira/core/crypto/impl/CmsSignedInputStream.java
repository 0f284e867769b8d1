package nl.syrira.core.crypto.impl;

import java.io.InputStream;

/**
 * Reads CMS SignedData that is not encrypted, as {@link CmsSignedOutputStream} writes it.
 */
public class CmsSignedInputStream extends CmsSecuredInputStream {

	public CmsSignedInputStream(InputStream in) throws CmsSecuredStreamException {
		super(in, in);
	}
}

package nl.syrira.core.crypto.impl;

import java.io.IOException;

/**
 * A CMS protected stream could not be written, opened, decrypted or verified.
 */
public class CmsSecuredStreamException extends IOException {

	private static final long serialVersionUID = 1L;

	public CmsSecuredStreamException(String message) {
		super(message);
	}

	public CmsSecuredStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}

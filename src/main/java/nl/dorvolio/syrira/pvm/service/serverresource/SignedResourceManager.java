package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

import nl.syrira.core.crypto.impl.CmsSecuredStreamException;
import nl.syrira.core.crypto.impl.CmsSignedInputStream;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles "syrira:signed" resources by unwrapping CMS signed streams (or, with a keystore
 * configured, the parent's streams encrypted for that keystore) and optionally checking the
 * signer certificate.
 */
public class SignedResourceManager extends ResourceManager {

	private static final File FILE = new File("syrira_server_resource.bin");

	private SignerValidator signerValidator;
	private boolean signerValidationEnabled = false;
	private int codeSignerInvalid = 5019;
	private boolean signerInvalidFatal = true;
	private ITranslator translator;
	
	@Override
	protected String validateSigner(Certificate signer, File file, String resourceTitle) {
		// With validation disabled, every signer is accepted, even a null one. When enabled,
		// signerValidator must be set.
		if (signerValidationEnabled) {
			return signerValidator.validate(signer, FILE);
		}
		return null;
	}
	
	@Override
	protected ValidationDescription validateSigner(Certificate signer, ValidationDescriptionFactory factory, String resourceTitle) {
		if (signerValidationEnabled) {
			String msg = signerValidator.validate(signer, FILE);
			if (msg != null) {
				// An error occurred -> return it, as text (the file check returns the key itself).
				return factory.create(codeSignerInvalid, "", translator.getTextOrDefault(msg, msg), "", "",
						signerInvalidFatal, resourceTitle);
			}
		}
		return null; // OK!
	}

	public SignedResourceManager() {
		protectionType = "syrira:signed";
	}
	
	@Override
	protected InputStream wrapWithDecryption(InputStream rawStream) throws IOException {
		if (StringUtils.isNotBlank(keyStoreFilePath)) {
			// encrypted for the configured keystore, and signed
			return super.wrapWithDecryption(rawStream);
		}
		try {
			return new CmsSignedInputStream(rawStream);
		} catch (CmsSecuredStreamException e) {
			// When construction fails the caller never gets a stream to close, so the raw stream
			// is closed here.
			rawStream.close();
			throw e;
		}
	}

	public void setSignerValidator(SignerValidator signerValidator) {
		this.signerValidator = signerValidator;
	}

	public void setSignerValidationEnabled(boolean signerValidationEnabled) {
		this.signerValidationEnabled = signerValidationEnabled;
	}

	public void setCodeSignerInvalid(int codeSignerInvalid) {
		this.codeSignerInvalid = codeSignerInvalid;
	}

	public void setSignerInvalidFatal(boolean signerInvalidFatal) {
		this.signerInvalidFatal = signerInvalidFatal;
	}

	/**
	 * Turns the signer validator's message key into the text of the finding.
	 *
	 * @param translator the texts
	 */
	public void setTranslator(ITranslator translator) {
		this.translator = translator;
	}
	
}

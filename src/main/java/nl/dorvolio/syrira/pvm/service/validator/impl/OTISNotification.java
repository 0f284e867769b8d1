/*
 * Produces a warning description when a message key is set and the injected certificate cache
 * reports pending changes; otherwise validate clears the stored result. The warning is fatal only
 * when the active CMT certificate is found to be expired. The last result stays in a field, so
 * getValidationError returns whatever the most recent validate call produced.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator that gives a warning when an OTIS update is pending. The warning is fatal
 * when the active CMT certificate has expired.
 */
public class OTISNotification implements CertificateValidator {

    private String messageKey;
    private String urlKey;

    private ValidationDescription validationError = null;
    private CertificateCache certificateCache = null;

    @Override
    public ValidationDescription validate(String certificatePath, String password) {
        // Order matters: the certificate check runs only after a pending update is found, and that
        // requires certificateCache to be non-null, so the check never sees a null cache.
        if (!StringUtils.isBlank(messageKey) && pendingOTISUpdates()) {
            validationError = new ValidationDescription(0, null, messageKey, null, null, !isActiveCMTCertificateValid(), urlKey);
        } else {
            validationError = null;
        }

        return validationError;
    }

    private boolean pendingOTISUpdates() {
        if (certificateCache != null) {
            return certificateCache.hasPendingChanges();
        } else {
            return false;
        }
    }

    private boolean isActiveCMTCertificateValid() {
        try {
            X509Certificate x509 = certificateCache.getActiveCache().getCmtCertificate().getCertificate();
            // checkValidity throws CertificateExpiredException for a past notAfter date. It throws
            // CertificateNotYetValidException for a future notBefore date, which falls into the
            // generic catch and counts as valid.
            x509.checkValidity();
            return true;
        } catch (CertificateExpiredException cee) {
            return false;
        } catch (Exception e) {
            return true; // All other errors -> be lenient; do not stall the user.
        }
    }

    public void setCertificateCache(CertificateCache certificateCache) {
        this.certificateCache = certificateCache;
    }

    @Override
    public ValidationDescription getValidationError() {
        return validationError;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public void setUrlKey(String urlKey) {
        this.urlKey = urlKey;
    }
}

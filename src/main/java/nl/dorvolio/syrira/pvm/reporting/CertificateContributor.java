/*
 * Builds a "certificate" map in the report context that describes the configured PKCS12
 * certificate for a report template. addContribution always stores a fresh map with an isVerified
 * flag. The detailed fields are filled only when the validity check is enabled and loading
 * succeeds. addCertificateFields reads the file path and password from the user properties and
 * loads the key store and its single certificate through CertificateUtil. It reads the issuer and
 * remaining-days placeholders from the translator only after checkValidityAndSetPlaceholders has
 * been called. Any exception is logged and reported as isVerified false.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.util.PropertiesLoader;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateContributor implements ReportContributor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateContributor.class);

    /**
     * Injected through the setters below and must be set before addContribution is called.
     */
    private PropertiesLoader propertiesLoader;
    private CertificateUtil certificateUtil;
    private Translator translator;

    /**
     * Holds the map of the current call so that addCertificateFields can fill it; each
     * addContribution call replaces it, so concurrent calls on one instance would share it.
     */
    private Map<String, Object> certificate;

    /**
     * Adds the certificate to the report context.
     */
    @Override
    public String addContribution(final Map<String, Object> reportContext) {
        certificate = new HashMap<>();
        // The map is put into the context before it is filled, so the entries added later are
        // visible through the same reference.
        reportContext.put("certificate", certificate);
        final boolean validateResult;
        // When the check is disabled, the map holds only isVerified, set to false.
        if (certificateUtil.getEnableValidityCheck()) {
            validateResult = addCertificateFields();
        } else {
            validateResult = false;
        }
        certificate.put("isVerified", validateResult);
        // Returns an empty name rather than the "certificate" key under which the map was stored.
        return "";
    }

    private boolean addCertificateFields() {
        try {
            final String p12File = propertiesLoader.getUserProperties().getProperty("pvg.p12file");
            final String password = propertiesLoader.getUserProperties().getProperty("pvg.p12password");

            final KeyStore keyStore =  certificateUtil.getKeyStore("PKCS12", p12File, password);
            // The cast assumes the single entry is an X.509 certificate; a ClassCastException
            // falls into the catch below.
            final X509Certificate x509 = (X509Certificate) certificateUtil.getSingleCertificate(keyStore);


            final CertificateUtil.Validity validity = certificateUtil.checkValidityAndSetPlaceholders(x509);

            final String issuer = translator.getPlaceholderValue("certificate.issuer");
            final String issuerUrlEncoded = translator.getPlaceholderValue("certificate.issuer.urlEncoded");
            final Date expirationDate = x509.getNotAfter();
            final boolean isExpired = CertificateUtil.Validity.EXPIRED.equals(validity);
            // A placeholder such as "12" gives 12, while a non-numeric or missing value throws and
            // makes the whole result false.
            final int daysRemaining = Integer.parseInt(translator.getPlaceholderValue("certificate.validity.days.remaining"));
            final int advanceWarningDays = certificateUtil.getWarningTermDays();
            final boolean aboutToExpire = CertificateUtil.Validity.ABOUT_TO_EXPIRE.equals(validity);

            // Every value above is computed before the first put, so a failure up to this point
            // leaves the map holding only isVerified.
            certificate.put("object", x509);
            certificate.put("advanceWarningDays", advanceWarningDays);
            certificate.put("isExpired", isExpired);
            certificate.put("expirationDate", expirationDate);
            certificate.put("daysRemaining", daysRemaining);
            certificate.put("issuer", issuer);
            certificate.put("issuerUrlEncoded", issuerUrlEncoded);
            certificate.put("isAboutToExpire", aboutToExpire);
            // new File throws NullPointerException on a null path; entries already put stay in the
            // map while isVerified becomes false.
            certificate.put("p12File", new File(p12File));
            certificate.put("info", new CertificateInfo(x509));
            certificate.put("commonName", certificateUtil.getSubjectCommonName(x509));
        } catch (Exception e) {
            // With debug logging on, the full stack trace is logged at debug level; otherwise only
            // the message is logged, at error level.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{}", e, e);
            } else {
                LOGGER.error("Could not add all contributions to CertificateContributor: {}", e.getMessage());
            }
            return false;
        }
        return true;
    }

    public void setCertificateUtil(final CertificateUtil certificateUtil) {
        this.certificateUtil = certificateUtil;
    }

    /**
     * Ignored; the certificate path is read from the user properties via {@link #setPropertiesLoader(PropertiesLoader)}.
     */
    public void setCertificatePath(final String certificatePath) {
        LOGGER.warn("setting certificatePath ignored");
    }

    /**
     * Ignored; the certificate password is read from the user properties via {@link #setPropertiesLoader(PropertiesLoader)}.
     */
    public void setCertificatePassword(final String password) {
        LOGGER.warn("setting certificatePassword ignored");
    }

    public void setTranslator(final Translator translator) {
        this.translator = translator;
    }

    public void setPropertiesLoader(final PropertiesLoader propertiesLoader) {
        this.propertiesLoader = propertiesLoader;
    }

}

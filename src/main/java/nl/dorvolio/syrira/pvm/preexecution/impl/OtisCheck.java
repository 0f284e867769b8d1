/*
 * Prepares the certificate cache before the main run and hands the resulting active certificate
 * set to the certificate repository. It gives the repository the shipped certificates and points
 * the properties helper and the cache at the application data directory. When the cache is empty,
 * it seeds it from the shipped set. It then refreshes the cache through the online check when both
 * the checker and the client are injected, putting up with retrieval errors. If an acceptance code
 * was supplied, it applies pending changes. Each path through execute returns null or throws, so
 * it never hands a result to the processor.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.security.cert.CertificateException;

import nl.dorvolio.syrira.core.util.OnlineOtisCheck;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.TTPInformationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class OtisCheck implements PreExecutionProcess {

    private final static Logger LOGGER = LoggerFactory.getLogger(OtisCheck.class);
    /**
     * Marker attached to the log entry written when reading or applying the cache fails.
     */
    private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

    private OnlineOtisCheck onlineOtisCheck;
    private CertificateRepository certificateRepository;
    private OTISClient otisClient;
    private CertificateCache certificateCache;
    private ShippedCertificates shippedCertificates;
    private PropertiesUtil propertiesUtil;
    /**
     * Code that confirms pending cache changes; null means no changes are applied, and it is
     * abbreviated to at most six characters when logged.
     */
    private String acceptOtisUpdate;

    @Override
    public ProcessResult execute() {
        LOGGER.info("Executing pre-execution process: otis check");

        // The application data directory doubles as the certificate cache location for both the
        // properties helper and the cache itself.
        final String certificateCacheDirectory = propertiesUtil.getAppDataDir();
        // Shipped certificates are loaded again below if the cache is empty; a load failure leaves
        // null here rather than stopping the check.
        certificateRepository.setShippedTTPInformation(getShippedCertificatesOrNull());

        propertiesUtil.setCertificateCacheDirectory(certificateCacheDirectory);
        propertiesUtil.createPvgProperties(null);

        // The directory is set before isEmpty so that the emptiness test and later reads use it.
        certificateCache.setCertificateCacheDirectory(certificateCacheDirectory);

        if (certificateCache.isEmpty()) {
            LOGGER.info("Certificate cache is empty, loading shipped certificates");
            if (onlineOtisCheck != null) {
                // A freshly seeded cache gives the online check Integer.MIN_VALUE as its validity
                // period; this is skipped when no online check is injected.
                onlineOtisCheck.setValidityPeriod(Integer.MIN_VALUE);
            }
            try {
                // If the shipped certificates failed to load, null is passed on as the active
                // cache.
                certificateCache.setActiveCache(getShippedCertificatesOrNull());
            } catch (JAXBException e) {
                LOGGER.warn("Failed to store certificate cache: " + e);
                // A failure to store the seeded cache aborts the whole check with an unchecked
                // exception, unlike the online refresh below.
                throw new RuntimeException(e);
            }
        }

        try {
            // The online refresh runs only when both the checker and the client are injected;
            // otherwise the cache is used as it stands.
            if (onlineOtisCheck != null && otisClient != null) {
                final boolean hasNewDestinationCertificateAvailable = onlineOtisCheck.updateCache(otisClient, certificateCache);
                if (!hasNewDestinationCertificateAvailable) {
                    LOGGER.info("No new destination certificates are available.");
                } else {
                    LOGGER.info("New destination certificates are available.");
                }
            }
        } catch (CertificateException | JAXBException | IOException | TTPInformationException | XMLValidationException e) {
            // Any retrieval or validation failure is logged and the existing cache is kept;
            // execution continues to the pending-change step.
            LOGGER.warn("Error retrieving data from OTIS, using current cache: {}", e.getMessage());
        }

        try {
            if (acceptOtisUpdate != null) {
                LOGGER.info("OTIS certificate update accepted, applying pending changes");
                // Applying with the code can leave changes pending when the code does not confirm
                // them; that case is only logged.
                certificateCache.applyPendingChanges(acceptOtisUpdate);
                if (certificateCache.hasPendingChanges()) {
                    LOGGER.warn("The supplied code ({}) did not confirm the pending changes",
                            StringUtils.abbreviate(acceptOtisUpdate, 6));
                }
            }

            // The repository receives the cache's active set whether or not pending changes were
            // applied.
            certificateRepository.setTTPInformation(certificateCache.getActiveCache());
            return null;
        } catch (JAXBException e1) {
            // A read failure is logged with the fatal marker but still returns null, so the
            // processor carries on with the next process.
            LOGGER.error(FATAL_MARKER, e1.getMessage());
            return null;
        }
    }

    /**
     * Loads the shipped certificate set, turning JAXB and I/O failures into a warning and null;
     * execute may call it twice.
     */
    TTPInformation getShippedCertificatesOrNull() {
        try {
            return shippedCertificates.getShippedTTPInformation();
        } catch (JAXBException | IOException e) {
            LOGGER.warn("Failed to load shipped certificates: " + e);
            return null;
        }
    }

    public void setOnlineOtisCheck(OnlineOtisCheck onlineOtisCheck) {
        this.onlineOtisCheck = onlineOtisCheck;
    }

    public void setCertificateRepository(CertificateRepository certificateRepository) {
        this.certificateRepository = certificateRepository;
    }

    public void setOtisClient(OTISClient otisClient) {
        this.otisClient = otisClient;
    }

    public void setCertificateCache(CertificateCache certificateCache) {
        this.certificateCache = certificateCache;
    }

    public void setShippedCertificates(ShippedCertificates shippedCertificates) {
        this.shippedCertificates = shippedCertificates;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    public void setAcceptOtisUpdate(String acceptOtisUpdate) {
        this.acceptOtisUpdate = acceptOtisUpdate;
    }
}

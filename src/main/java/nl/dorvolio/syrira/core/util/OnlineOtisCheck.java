package nl.dorvolio.syrira.core.util;

import java.io.IOException;
import java.security.cert.CertificateException;

import jakarta.xml.bind.JAXBException;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.TTPInformationXml;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.syrira.core.certificaterepository.service.TTPInformationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the certificate cache up to date with OTIS: fetches the trusted-certificate list, checks
 * it against the schema and that its certificates parse, and keeps a list that differs from the
 * active one as pending until the user confirms it with the code that the OTIS site shows. OTIS is
 * asked at most once per validity period.
 */
public class OnlineOtisCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(OnlineOtisCheck.class);

	private int validityPeriod = 24 * 3600;

	/**
	 * Fetches the list unless the last fetch is less than the validity period ago.
	 *
	 * @return true when the cache holds pending changes (new destination certificates) afterwards
	 */
	public boolean updateCache(OTISClient otisClient, CertificateCache certificateCache) throws CertificateException,
			JAXBException, IOException, TTPInformationException, XMLValidationException {
		long now = System.currentTimeMillis();
		long lastCheck = certificateCache.getLastOnlineCheck();
		if (validityPeriod > 0 && lastCheck <= now && now - lastCheck < validityPeriod * 1000L) {
			LOGGER.info("Trusted-certificate list was fetched less than {} s ago, not asking OTIS", validityPeriod);
			return certificateCache.hasPendingChanges();
		}

		byte[] list = otisClient.fetchTTPInformation();
		TTPInformation fetched = TTPInformationXml.parse(list);
		fetched.checkCertificates();
		certificateCache.setLastOnlineCheck(now);

		if (fetched.equals(certificateCache.getActiveCache())) {
			LOGGER.info("Trusted-certificate list from OTIS equals the active list");
			certificateCache.clearPendingChanges();
			return false;
		}
		LOGGER.info("Trusted-certificate list from OTIS differs from the active list; kept as pending until confirmed");
		certificateCache.setPendingCache(list);
		return true;
	}

	/**
	 * Seconds between two fetches; zero or less (Integer.MIN_VALUE) fetches on the next update.
	 */
	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}
}

/*
 * Decides on command-line runs whether an automatic certificate renewal should start, and signals
 * it by creating a marker file. trigger combines the enabled flag, the certificate service
 * setting, the keystore certificate's renewal window and a tracker file per certificate that
 * limits attempts to one per 24 hours.
 */
package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.util.securityutil.CertificateUtil;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineAutoRenewal extends AbstractCertificateRenewalHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineAutoRenewal.class);

	public static final String PVM_PROPERTY_KEY = "pvm.autoRenewCertificate";

	/**
	 * Read once at construction: the user property wins, then the system property of the same
	 * name, then false.
	 */
	private final boolean enabled;

	private int renewalPeriodInDays = 35;

	public CommandLineAutoRenewal(final PropertiesUtil propertiesUtil, final CertificateService certificateService) {
		super(propertiesUtil, certificateService);
		this.enabled = Boolean.parseBoolean(getPropertiesUtil().loadUserProperties(null).getProperty(PVM_PROPERTY_KEY, System.getProperty(PVM_PROPERTY_KEY, "false")));
	}

	/**
	 * Returns true only when the marker file is absent and every check passes; touching it makes
	 * later calls with the same file return false while it exists. An IOException while loading
	 * the keystore just means no renewal.
	 */
	public boolean trigger(final File file) {
		if (enabled && getCertificateService().isActivationcodeRequestEnabled() && !file.exists()) {
			try {
				CertificateInfo info = getKeystoreCertificateInfo();
				if (validNowButAboutToExpire(info, renewalPeriodInDays) && firstTryOfTheDay(file.getParentFile(), info)) {
					LOGGER.info("Triggering auto renewal for {}", info);
					FileUtils.touch(file);
					return true;
				}
			} catch (IOException e) {
				LOGGER.debug("Not triggering auto renewal due to exception [{}]:{}",e.getClass().getSimpleName(), e.getMessage());
			}
		}
		return false;
	}

	private boolean firstTryOfTheDay(File directory, CertificateInfo info) {
		try {
			String fingerprint = CertificateUtil.fingerprintSHA1(info.getCertificate());
			// The tracker name uses the first four characters of the fingerprint with colons
			// removed; the appended zeros keep substring(0, 4) in range for a short fingerprint.
			File tracker = new File(directory,".autorenewal_" + (fingerprint + "0000").replace(":", "").toLowerCase().substring(0, 4) + ".properties");
			Properties trackingProperties = new Properties();
			// Becomes an elapsed time only when the tracker records the same fingerprint, so a
			// missing tracker or one for another certificate always passes the 24-hour test.
			long interval = System.currentTimeMillis();
			if (tracker.exists()) {
				try (FileReader reader = new FileReader(tracker)) {
					trackingProperties.load(reader);
				}
				if (fingerprint.equals(trackingProperties.getProperty("fingerprint", "n/a"))) {
					interval -= Long.parseLong(trackingProperties.getProperty("timestamp", "0"));
				}
			}
			// 86400000 ms is 24 hours; a timestamp 10 hours old leaves 36000000 and blocks the
			// attempt until later.
			if (interval > 86400000l) {
				// The tracker is written in full to a temporary file in the same directory and
				// then moved over the old one, so it is not left half-written.
				File temp = File.createTempFile(".pvm_", ".properties", directory);
				try (FileWriter writer = new FileWriter(temp)) {
					trackingProperties.setProperty("fingerprint", fingerprint);
					trackingProperties.setProperty("timestamp", String.valueOf(System.currentTimeMillis()));
					trackingProperties.setProperty("info", info.toString());
					trackingProperties.store(writer, "Updated auto certificate renewal tracking");
				}
				Files.move(temp.toPath(), tracker.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			} else {
				LOGGER.debug("Not trying to renew now, trying again tomorrow.");
				return false;
			}
		} catch (IOException | CertificateEncodingException | NoSuchAlgorithmException e) {
			// Fail safe
			return true;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setRenewalPeriodInDays(int renewalPeriodInDays) {
		this.renewalPeriodInDays = renewalPeriodInDays;
	}

}

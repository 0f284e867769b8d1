/*
 * Checks a certificate password against a breach range service and keeps the last answer on disk,
 * so repeated checks within TTL skip the network. validate drops disabled checks and blank or
 * token passwords, then checkAndCacheHIBP hashes the password and asks recentlyChecked for a
 * cached answer; on a miss getStatus queries the service and store writes a gzip cache plus a
 * stamp file. The stamp carries a short identifier of the hash, so a cache written for another
 * password is ignored. A failed check writes a FAIL stamp and deletes the cache, so later calls
 * within TTL get a marker answer instead of a new query.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.HttpClientRESTResponseFactory;
import nl.syrira.hibp.PasswordStatus;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificatePasswordPownedValidator implements CertificateValidator {
	private static final String HIBP_CACHE_FILENAME = ".hibp_cache.gz";
	private static final String HIBP_STAMP_FILENAME = ".hibp_prefix";
	private static final Logger LOGGER = LoggerFactory.getLogger(CertificatePasswordPownedValidator.class);
	private static final long MILLIS_PER_HOUR = 3600 * 1000L;
	// cache lifetime, just under 8 days
	private static final long TTL = 691198999L;

	/**
	 * Defaults for the breach description; the setters override them.
	 */
	private int code = 1082;
	private String errorMsg = "certificate.password.hibp";
	private String infoUrl = null;
	private boolean fatal = false;
	/**
	 * When false, skipCheckingHIBP logs and skips every check.
	 */
	private boolean enabled = true;

	/**
	 * Used only through getRESTResponseFactory; if it is not set, getStatus builds the status from
	 * the hash alone.
	 */
	private HttpProxyClient httpClientFactory;
	private HttpClientRESTResponseFactory responseFactory;
	/**
	 * When null, store and storeStamp write nothing, but getUserDirectory needs it, so every cache
	 * lookup depends on it being set.
	 */
	private PropertiesUtil propertiesUtil;

	/**
	 * Set only when a breach is found; validate clears it first.
	 */
	private ValidationDescription lastError = null;

	@Override
	public ValidationDescription validate(final String certificatePath, final String password) {
		lastError = null;

		if (skipCheckingHIBP(password)) {
			return null;
		}

		return checkAndCacheHIBP(password);
	}

	public ValidationDescription checkAndCacheHIBP(final String password) {
		// Everything after this point receives only this hash, never the plain password.
		final String passwordSHA1 = PasswordStatus.stringToSHA1(password);
		try {
			// get the last response
			final InputStream recentLocalResponse = recentlyChecked(passwordSHA1);
			PasswordStatus ps;
			if (recentLocalResponse == null) {
				// check the web service with our password
				LOGGER.info("Checking password breaches on line...");

				// Even a clean result is stored, so it also counts as a fresh answer and prevents
				// rechecks within TTL.
				ps = getStatus(passwordSHA1);

				// store result even if not breached
				store(passwordSHA1, ps);
			} else {
				// The cached gzip stream, or the failure marker stream, is parsed as if it were a
				// service response.
				ps = new PasswordStatus(passwordSHA1, recentLocalResponse);
			}

			// is it powned?
			if (!ps.isPowned()) {
				return null;
			}
			// The breach count goes into the content slot as text; 42 breaches becomes "42".
			lastError = createValidationDescription(code, errorMsg, String.valueOf(ps.getBreaches()), fatal, infoUrl);
			return lastError;
		} catch (Exception e) {
			// Any failure, whether a cache read or a network error, writes a FAIL stamp and
			// returns null, the same result as a clean password.
			storeFailureToCheck(passwordSHA1);
			LOGGER.info("Password not checked against breaches", e);
		}
		return null;
	}

	private boolean skipCheckingHIBP(final String password) {
		if (enabled) {
			// Blank passwords and the two literal tokens are never checked.
			return (StringUtils.isBlank(password) || "$P12_PATH".equals(password)
					|| "$PROMPT_FOR_P12_PASSWORD".equals(password));
		}
		LOGGER.info("Password not checked against breaches, the validation has been disabled.");
		return true;
	}

	private void storeFailureToCheck(final String passwordSHA1) {
		// The FAIL stamp is written before the cache is deleted, so recentlyChecked later sees a
		// fresh stamp with no cache and treats it as a recent failure.
		storeStamp(passwordSHA1, false);

		// there is no value in keeping our old response
		try {
			// Files.delete throws NoSuchFileException if there is no cache; that is only logged at
			// debug level.
			Files.delete(new File(getUserDirectory(), HIBP_CACHE_FILENAME).toPath());
		} catch (IOException e) {
			LOGGER.debug("Deleting the unused/unusable cache failed: {}", e.getMessage());
		}
	}

	private void storeStamp(final String passwordSHA1, final boolean success) {
		if (propertiesUtil != null) {
			// in hibp_prefix we write:
			// v2 - version
			// SUCCESS - or FAIL result code
			// Datestamp
			// millis epoch
			// identifier
			final File dir = getUserDirectory();
			// FileWriter truncates the file, so each stamp replaces the previous one;
			// recentlyChecked compares its modification time with TTL.
			try (BufferedWriter w = new BufferedWriter(
					new FileWriter(new File(dir, HIBP_STAMP_FILENAME), StandardCharsets.UTF_8))) {
				w.write("v2\n");
				if (success) {
					w.write("SUCCESS\n");
				} else {
					w.write("FAIL\n");
				}
				w.write(LocalDateTime.now() + "\n");
				w.write(System.currentTimeMillis() + "\n");
				// short identifier of the password, to match the cache with it
				w.write(passwordIdentifier(passwordSHA1) + "\n");
			} catch (Exception e) {
				LOGGER.warn("Failed to write {}", HIBP_STAMP_FILENAME, e);
			}
		}
	}

	/**
	 * Cuts the hash down to four characters of a second SHA-1, so the stamp never holds the full
	 * hash; a null input uses the current time instead, which will not match later.
	 */
	private String passwordIdentifier(final String s) {
		String id = s == null ? LocalDateTime.now().toString() : s;
		// Short inputs are padded so that substring(0, 6) and substring(2, 4) stay in range; a
		// 3-character input becomes 12 characters.
		if (id.length() < 6) {
			id += "__oxoxo__";
		}
		// we don't have a salt, but use this to obscurify
		return PasswordStatus.stringToSHA1(id.substring(0, 6) + "73q2na0akd3" + id.substring(2, 4)).substring(0, 4);
	}

	/**
	 * Synchronized so that concurrent checks do not race on the temp file, the move and the stamp.
	 */
	private synchronized void store(final String passwordSHA1, final PasswordStatus ps) {
		if (propertiesUtil != null) {
			final File dir = getUserDirectory();
			try {
				// written to a temporary file, then moved over the previous cache
				final File temp = File.createTempFile(StringUtils.removeEnd(HIBP_CACHE_FILENAME, ".gz"), ".tmp.gz",
						dir);
				// The writer is closed before the move, so the gzip trailer is already in the
				// file.
				try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(temp)))) {
					// Only a breached result keeps the raw range response; a clean one stores a
					// single comment line.
					if (ps.isPowned()) {
						w.write(ps.getRangeResponse());
					} else {
						w.write("## good password, checked at " + LocalDateTime.now());
					}
				}
				Files.move(temp.toPath(), new File(dir, HIBP_CACHE_FILENAME).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				// The SUCCESS stamp is written only after the new cache is in place.
				storeStamp(passwordSHA1, true);
			} catch (Exception e) {
				LOGGER.warn("Failed to write hibp_cache", e);
			}
		}
	}

	protected File getUserDirectory() {
		// Prefers the folder that holds the user properties file, and falls back to the app data
		// folder when there is no such file or it has no parent.
		File dir = propertiesUtil.getPropertyFile(PropertiesUtil.USER_PROPERTIES);
		if (dir != null) {
			dir = dir.getParentFile();
		}
		if (dir == null) {
			dir = new File(propertiesUtil.getAppDataDir());
		}
		return dir;
	}

	@Override
	public ValidationDescription getValidationError() {
		return lastError;
	}

	private ValidationDescription createValidationDescription(final int code, final String errorMsg,
			final String content, final boolean fatal, String additionalSourceRef) {
		// The content slot holds the breach count and the last slot holds the info URL.
		return new ValidationDescription(code, "", errorMsg, content, "", fatal, additionalSourceRef);
	}

	protected PasswordStatus getStatus(final String passwordSHA1) {
		// Without a REST factory the status is built from the hash alone, with no network call.
		if (getRESTResponseFactory() == null) {
			return new PasswordStatus(passwordSHA1);
		}
		return new PasswordStatus(passwordSHA1, getRESTResponseFactory().create(passwordSHA1));
	}

	/**
	 * Returns the cached gzip stream when a fresh stamp matches this password, a one-line marker
	 * stream when a fresh stamp has no cache beside it, and null otherwise.
	 */
	private InputStream recentlyChecked(final String passwordSHA1) {
		final File dir = getUserDirectory();
		final File f = new File(dir, HIBP_STAMP_FILENAME);
		final File response = new File(dir, HIBP_CACHE_FILENAME);

		// we implement a cache with TTL using a timestamp
		if (f.exists() && f.isFile() && f.canRead() && (f.lastModified() > (System.currentTimeMillis() - TTL))
				&& response.exists()) {
			try (FileReader reader = new FileReader(f)) {
				List<String> content = IOUtils.readLines(reader);
				// An empty stamp makes get(0) throw; the generic catch below logs it and the
				// method returns null.
				String version = content.get(0);
				// A stamp that is not v2 or has fewer than five lines keeps "@", which never
				// equals a four-character identifier, so it never matches.
				String ident = "@";
				if (version.equals("v2") && content.size() > 4) {
					ident = content.get(4);
				}
				if (!passwordIdentifier(passwordSHA1).equals(ident)) {
					// from another password
					return null;
				}
				// The stream is handed to the caller still open.
				return new GZIPInputStream(new FileInputStream(response));
			} catch (IOException e) {
				LOGGER.warn("Failed to read hibp_prefix", e);
			} catch (Exception e) {
				// other errors such as a corrupt archive
				LOGGER.debug("Failed to read hibp_prefix or _cache", e);
			}
		} else if (f.exists() && f.isFile() && f.canRead() && (f.lastModified() > (System.currentTimeMillis() - TTL))
				&& !response.exists()) {
			// The retry time is the stamp's modification time plus TTL.
			String msg = "PREVIOUS ATTEMPTS FAILED, RETRYING AFTER "
					+ LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified() + TTL), ZoneId.systemDefault());
			LOGGER.debug(msg);
			// Begins with ## like the line stored for a clean password.
			return IOUtils.toInputStream("## " + msg + "\n", Charset.defaultCharset());
		}
		return null;
	}

	HttpClientRESTResponseFactory getRESTResponseFactory() {
		// Created once, on first use, and then reused; it stays null when no HTTP client was set.
		if (responseFactory == null && httpClientFactory != null) {
			responseFactory = new HttpClientRESTResponseFactory(httpClientFactory);
		}
		return responseFactory;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	public void setCode(final int code) {
		this.code = code;
	}

	public void setErrorMsg(final String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setFatal(final boolean fatal) {
		this.fatal = fatal;
	}

	public void setInfoUrl(final String infoUrl) {
		this.infoUrl = infoUrl;
	}
}

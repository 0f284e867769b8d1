/*
 * Runs OnlineOtisCheck against a local StandInServer that serves the OTIS certificate list from a
 * temporary folder, with the CertificateCache in another temporary folder. Setup makes the shipped
 * list active and expects an unchanged served list to give no update. The tests then rewrite the
 * served file. A changed list is expected to stay pending until it is confirmed with the code the
 * server's page shows. A list that breaks the schema is expected to be rejected without anything
 * becoming pending.
 */
package nl.dorvolio.syrira.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.OTISClient;
import nl.syrira.core.certificaterepository.ShippedCertificates;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

class OnlineOtisCheckTest {

	@TempDir
	Path temp;

	private HttpServer server;
	private String base;
	private Path servedList;
	private String shippedList;
	private final CertificateCache cache = new CertificateCache();
	private final OTISClient client = new OTISClient();
	private final OnlineOtisCheck check = new OnlineOtisCheck();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port; the server serves files from temp/standin.
		server = StandInServer.start(0, temp.resolve("standin").toFile());
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/otis/";
		client.setUrl(base + "list.xml");
		cache.setCertificateCacheDirectory(temp.resolve("appdata").toString());
		// The file the tests overwrite to change what the server serves.
		servedList = temp.resolve("standin/otis/trusted-certificates.xml");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("otis/trusted-certificates.xml")) {
			shippedList = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// first start: the shipped list is active, and OTIS serves the same list
		cache.setActiveCache(new ShippedCertificates().getShippedTTPInformation());
		// With Integer.MIN_VALUE as the validity period, the tests expect OTIS to be asked on
		// every call.
		check.setValidityPeriod(Integer.MIN_VALUE);
		assertFalse(check.updateCache(client, cache));
		assertFalse(cache.hasPendingChanges());
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void changedListStaysPendingUntilTheCodeFromTheOtisSiteConfirmsIt() throws Exception {
		// The search text has to match the resource exactly, including its newline and four
		// spaces; if it does not, nothing is replaced and the assertTrue after the next check
		// fails.
		String changed = shippedList.replace("<destination name=\"ONTVANGER_B\">\n    <method>SYRIRA</method>",
				"<destination name=\"ONTVANGER_B\">\n    <method>SHA</method>");
		Files.writeString(servedList, changed);

		// within the validity period OTIS is not asked again
		check.setValidityPeriod(3600);
		assertFalse(check.updateCache(client, cache));
		assertFalse(cache.hasPendingChanges());

		check.setValidityPeriod(Integer.MIN_VALUE);
		assertTrue(check.updateCache(client, cache));
		assertTrue(cache.hasPendingChanges());

		String code = codeOnOtisSite();
		// Changes only the first digit, so "123456" becomes "923456" and "987" becomes "087".
		String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
		cache.applyPendingChanges(wrong);
		assertTrue(cache.hasPendingChanges());
		// A rejected code leaves the active list as it was.
		assertEquals(List.of("SYRIRA"), methodsOfB(cache));

		// the panel accepts a correct beginning while it is typed, but not as a full code
		assertTrue(cache.isCorrectConfirmationCode(code.substring(0, 4), 13));
		assertFalse(cache.isCorrectConfirmationCode(code.substring(0, 4), 32));

		cache.applyPendingChanges(code);
		assertFalse(cache.hasPendingChanges());
		assertEquals(List.of("SHA"), methodsOfB(cache));
	}

	@Test
	void listThatBreaksTheSchemaIsRejected() throws Exception {
		// Swapping the scope value gives a list that the schema check is expected to reject.
		Files.writeString(servedList, shippedList.replace("<scope>SENDER</scope>", "<scope>RECEIVER</scope>"));
		assertThrows(XMLValidationException.class, () -> check.updateCache(client, cache));
		assertFalse(cache.hasPendingChanges());
	}

	/**
	 * Fails the test through orElseThrow when ONTVANGER_B is missing from the active list.
	 */
	private static List<String> methodsOfB(CertificateCache cache) throws Exception {
		return cache.getActiveCache().getDestinations().stream().filter(d -> d.getName().equals("ONTVANGER_B"))
				.findFirst().orElseThrow().getMethods();
	}

	/**
	 * Reads the page at the /otis/ base URL and takes the digits of the element with id "code";
	 * assertTrue fails the test when the page has no such element.
	 */
	private String codeOnOtisSite() throws Exception {
		try (InputStream in = URI.create(base).toURL().openStream()) {
			Matcher m = Pattern.compile("id=\"code\">(\\d+)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1);
		}
	}
}

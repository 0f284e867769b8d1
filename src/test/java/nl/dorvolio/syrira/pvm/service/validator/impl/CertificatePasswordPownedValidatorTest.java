/*
 * Tests CertificatePasswordPownedValidator against a local HttpServer from StandInServer, which
 * serves files under the standin folder at the range URL set on RESTResponseFactory. The first
 * validate runs while the server is up and expects code 1082 with content "2". The server is then
 * stopped, and a second validate of the same password must still give "2".
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import nl.dorvolio.syrira.pvm.core.ValidationDescription;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.syrira.hibp.RESTResponseFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

class CertificatePasswordPownedValidatorTest {

	@TempDir
	Path temp;

	@Test
	void passwordFromTheWordListIsReportedAlsoFromTheCacheWhenTheApiIsGone() throws Exception {
		HttpServer server = StandInServer.start(0, temp.resolve("standin").toFile());
		// Port 0 lets the system pick a free port; the URL uses the port actually bound.
		RESTResponseFactory.setRangeUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/range/");
		Files.createDirectories(temp.resolve("standin/range"));
		// zomer2024 appears twice in this file and winter once; "2" is the content expected for
		// zomer2024.
		Files.writeString(temp.resolve("standin/range/words.txt"), "zomer2024\nzomer2024\nwinter\n");
		PropertiesUtil propertiesUtil = new PropertiesUtil();
		propertiesUtil.setAppDataDirectory(Files.createDirectories(temp.resolve("appdata")).toString());
		CertificatePasswordPownedValidator validator = new CertificatePasswordPownedValidator();
		validator.setPropertiesUtil(propertiesUtil);
		validator.setHttpClientFactory(new HttpProxyClient());

		ValidationDescription online;
		try {
			online = validator.validate("user.p12", "zomer2024");
		} finally {
			server.stop(0);
		}
		assertEquals(1082, online.getCode());
		assertEquals("2", online.getContent());

		ValidationDescription cached = validator.validate("user.p12", "zomer2024");
		assertEquals("2", cached.getContent());
	}
}

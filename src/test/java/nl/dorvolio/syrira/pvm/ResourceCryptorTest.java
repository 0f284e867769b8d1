/*
 * Runs ResourceCryptor.main on a temporary folder and reads back the single fileRepository-*.bin
 * it writes, using the CMS stream readers. The folder holds the XML, a PKCS#12 signer keystore
 * and, optionally, a recipient certificate. keys() makes the key pairs once for the class,
 * folder() writes the inputs into the per-test folder, and runCryptor() runs the job and finds its
 * output, so each test calls folder() first. With a .cer the output must decrypt for both
 * recipient and signer, and without one it must be signed only. Failures are checked as exceptions
 * from main and as a child JVM's exit code.
 */
package nl.dorvolio.syrira.pvm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.List;

import nl.syrira.core.crypto.impl.CmsSecuredInputStream;
import nl.syrira.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.syrira.core.crypto.impl.CmsSignedInputStream;
import nl.syrira.core.crypto.impl.JavaKeystore;
import nl.syrira.core.crypto.impl.TestKeys;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The -cryptor job: a folder with an XML, a p12 and optional .cer files becomes a .bin that the
 * server-resource readers open.
 */
class ResourceCryptorTest {

	/**
	 * The same text protects signer.p12 and is passed to main, so a run is correct only when both
	 * agree; the tests that pass "fout" instead reach the wrong-password path.
	 */
	private static final String PASSWORD = "Sleutel-123";
	/**
	 * The expected plaintext: every successful read must give back these exact bytes.
	 */
	private static final byte[] XML = "<fileRepository format=\"1.0\" version=\"7\"><resource name=\"a.xsd\">x</resource></fileRepository>\n"
			.getBytes(StandardCharsets.UTF_8);

	private static KeyPair signerKeys;
	private static X509Certificate signer;
	private static KeyPair recipientKeys;
	private static X509Certificate recipient;

	@TempDir
	Path dir;

	@BeforeAll
	static void keys() throws Exception {
		signerKeys = TestKeys.rsa();
		signer = TestKeys.selfSigned("CN=Resource Signer,O=Test,C=NL", signerKeys);
		recipientKeys = TestKeys.rsa();
		recipient = TestKeys.selfSigned("CN=PVM Gebruiker,C=NL", recipientKeys);
	}

	/**
	 * Writes into the per-test temp folder and returns that folder itself: resources.xml always,
	 * signer.p12 only when withP12, and the recipient's DER-encoded certificate as gebruiker.cer
	 * only when withCer.
	 */
	private Path folder(boolean withCer, boolean withP12) throws Exception {
		Files.write(dir.resolve("resources.xml"), XML);
		if (withP12) {
			Files.write(dir.resolve("signer.p12"), TestKeys.p12(signerKeys, signer, PASSWORD));
		}
		if (withCer) {
			Files.write(dir.resolve("gebruiker.cer"), recipient.getEncoded());
		}
		return dir;
	}

	/**
	 * Requires exactly one .bin in the folder after the run, named with the fileRepository-
	 * prefix; a second run in the same folder would therefore break the count.
	 */
	private Path runCryptor(Path folder) throws Exception {
		ResourceCryptor.main(new String[] { folder.toString(), PASSWORD });
		try (var bins = Files.list(folder)) {
			List<Path> found = bins.filter(p -> p.getFileName().toString().endsWith(".bin")).toList();
			assertEquals(1, found.size());
			assertTrue(found.get(0).getFileName().toString().startsWith("fileRepository-"), found.toString());
			return found.get(0);
		}
	}

	@Test
	void withCertificateTheBinIsEncryptedForTheRecipientAndSigned() throws Exception {
		Path bin = runCryptor(folder(true, true));

		// The recipient's keystore is a fresh p12 with its own password, so decryption here
		// depends only on the recipient's private key and not on PASSWORD.
		JavaKeystore recipientKeystore = new JavaKeystore();
		assertTrue(recipientKeystore.init(new ByteArrayInputStream(TestKeys.p12(recipientKeys, recipient, "ander")), "ander"));
		try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(Files.newInputStream(bin), recipientKeystore)) {
			assertArrayEquals(XML, in.readAllBytes());
			// findSigner must return the certificate stored in signer.p12, which shows that the
			// job signs with the keystore it was given.
			assertEquals(signer, in.findSigner());
		}
		// the signer is a recipient too
		try (CmsSecuredInputStream in = new CmsSecuredInputStreamFactory().openStream(Files.newInputStream(bin),
				new JavaKeystore(dir.resolve("signer.p12").toString(), PASSWORD))) {
			assertArrayEquals(XML, in.readAllBytes());
		}
	}

	@Test
	void withoutCertificateTheBinIsSignedOnly() throws Exception {
		Path bin = runCryptor(folder(false, true));

		// Without a recipient the output is a plain CMS signed structure, opened directly with
		// CmsSignedInputStream and no keystore.
		try (InputStream raw = Files.newInputStream(bin); CmsSignedInputStream in = new CmsSignedInputStream(raw)) {
			assertArrayEquals(XML, in.readAllBytes());
			assertEquals(signer, in.findSigner());
		}
	}

	@Test
	void wrongPasswordAndMissingKeystoreAreReportedWithTheirCause() throws Exception {
		Path folder = folder(true, true);
		// A wrong password must surface from main as an IOException whose message names the
		// keystore file, with UnrecoverableKeyException two levels down the cause chain.
		IOException wrong = assertThrows(IOException.class,
				() -> ResourceCryptor.main(new String[] { folder.toString(), "fout" }));
		assertTrue(wrong.getMessage().contains("signer.p12"), wrong.getMessage());
		assertInstanceOf(UnrecoverableKeyException.class, wrong.getCause().getCause());

		// Removing the keystore from the same folder turns the failure into a
		// FileNotFoundException whose message mentions the .p12 suffix.
		Files.delete(folder.resolve("signer.p12"));
		FileNotFoundException missing = assertThrows(FileNotFoundException.class,
				() -> ResourceCryptor.main(new String[] { folder.toString(), PASSWORD }));
		assertTrue(missing.getMessage().contains(".p12"), missing.getMessage());
	}

	/** As the program is started: App with -cryptor ends with the code of the failure. */
	@Test
	void aWrongPasswordEndsTheProgramWithExitCode10() throws Exception {
		Path folder = folder(false, true);
		// Starts App in a separate JVM with this test's java binary and classpath, headless,
		// logging into the temp folder; stdout and stderr both go to run.log, which serves as the
		// assertion message. Passing the wrong password "fout" must end the process with
		// EXIT_CODE_FILE_NOT_FOUND_ERR's value.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Dpvm.log.dir=" + dir, "-cp", System.getProperty("java.class.path"),
				App.class.getName(), "-cryptor", folder.toString(), "fout").redirectErrorStream(true)
				.redirectOutput(dir.resolve("run.log").toFile()).start();
		assertEquals(AppExitCode.EXIT_CODE_FILE_NOT_FOUND_ERR.value(), process.waitFor(), Files.readString(dir.resolve("run.log")));
	}
}

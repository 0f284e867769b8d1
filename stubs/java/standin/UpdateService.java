package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the update and activation web service (SOAP 1.1) that the PVM asks at gpvm.ws.url.
 * Its settings are in {@code <data>/update/}:
 * <ul>
 * <li>{@code codes.properties}: the known pairs, one {@code clientCode=activationCode} a line;</li>
 * <li>{@code version.txt}: the version of the current update (default "1");</li>
 * <li>{@code files/}: the files of the update, zipped with their paths below this folder.</li>
 * </ul>
 * An activation request (it holds an {@code activationCode}) with a known pair is answered with the
 * update zip and the version; an unknown pair with an error. A client-code request of a known client
 * code is answered with the update zip when the caller's version differs from the current one, and
 * otherwise with the caller's own file and version and no content (nothing new).
 */
public class UpdateService implements Service {

	private static final String NAMESPACE = "urn:nl:dorvolio:syrira:pvm:update";

	private final File folder;

	public UpdateService(File dataFolder) {
		this.folder = new File(dataFolder, "update");
	}

	@Override
	public String path() {
		return "/ws";
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Document request = parse(exchange.getRequestBody());
			String clientCode = Objects.requireNonNullElse(text(request, "clientCode"), "");
			String activationCode = text(request, "activationCode");
			String callerVersion = text(request, "version");
			String callerFilename = text(request, "filename");

			Properties codes = new Properties();
			File codesFile = new File(folder, "codes.properties");
			if (codesFile.isFile()) {
				try (InputStream in = Files.newInputStream(codesFile.toPath())) {
					codes.load(in);
				}
			}
			File versionFile = new File(folder, "version.txt");
			String version = versionFile.isFile() ? Files.readString(versionFile.toPath()).trim() : "1";

			String payload;
			if (activationCode != null) {
				payload = activationCode.equals(codes.getProperty(clientCode)) ? update(version)
						: error("1001", "Onbekende combinatie van afsluitercode en activeringscode.");
			} else if (!codes.containsKey(clientCode)) {
				payload = error("1002", "Onbekende afsluitercode.");
			} else if (version.equals(callerVersion)) {
				payload = response(version, "<chess:file filename=\"" + callerFilename + "\"/>");
			} else {
				payload = update(version);
			}

			byte[] body = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + payload
					+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/**
	 * The reply with the zip of the files folder. The file element must be the first child of
	 * chess:files (no whitespace between elements).
	 */
	private String update(String version) throws IOException {
		return response(version, "<chess:file filename=\"pvm-update-" + version + ".zip\"><chess:content>"
				+ Base64.getEncoder().encodeToString(zipFiles()) + "</chess:content></chess:file>");
	}

	private static String response(String version, String file) {
		return "<chess:updateResponse xmlns:chess=\"" + NAMESPACE + "\" version=\"" + version + "\"><chess:files>"
				+ file + "</chess:files></chess:updateResponse>";
	}

	private static String error(String errorNo, String description) {
		return "<chess:updateResponse xmlns:chess=\"" + NAMESPACE + "\"><chess:errors><chess:error errorNo=\""
				+ errorNo + "\" errorDescription=\"" + description + "\"/></chess:errors></chess:updateResponse>";
	}

	private byte[] zipFiles() throws IOException {
		Path root = new File(folder, "files").toPath();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (Files.isDirectory(root)) {
				List<Path> files;
				try (Stream<Path> walk = Files.walk(root)) {
					files = walk.filter(Files::isRegularFile).sorted().toList();
				}
				for (Path file : files) {
					zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	private static Document parse(InputStream body) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(body);
		} catch (Exception e) {
			throw new IOException("Request is no XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The text of the first element with this local name, or null when there is none.
	 */
	private static String text(Document document, String localName) {
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}

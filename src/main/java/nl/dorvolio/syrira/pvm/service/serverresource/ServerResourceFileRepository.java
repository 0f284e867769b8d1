package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a "fileRepository" XML document by writing each resource into a new temporary directory,
 * then serves those files by relative path.
 */
public class ServerResourceFileRepository extends BaseVersionedXMLServerResource implements SyriRaServerResource, RepositoryFileConverter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerResourceFileRepository.class);
	private WorkingDirService workingDirService;
	private File directory;
	
	public ServerResourceFileRepository() {
		rootElement = "fileRepository";
	}

	@Override
	protected synchronized int loadData(XMLEventReader reader, String format) throws XMLStreamException {
		if ("1.0".equals(format)) {
			try {
				// Creating the directory and writing its files happen under one lock, so two loads
				// on this instance cannot mix their files into one directory. The method holds the
				// lock as well, so the count below is of this load's directory.
				synchronized (this) {
					initializeDirectory();
					new ResourceReader(this::handleResource).readResources(reader);
				}
			} catch (IOException | TechErrorException e) {
				LOGGER.error("Could not create XSD directory due to {}: {}", e.getClass().getSimpleName(), e.getMessage());
				// After a failure the directory is cleared, so the load reports 0 and lookups fall
				// back to local files.
				directory = null;
			}
			if (directory == null) {
				return 0;
			}
			return countFiles(directory);
		} else {
			throw new UnsupportedFormatException(format);
		}
	}
	
	/**
	 * Counts regular files at any depth. A null directory, a non-directory or an I/O error during
	 * the walk yields 0.
	 */
	private int countFiles(File directory) {
		if (directory != null && directory.isDirectory()) {
			try(Stream<Path> s = Files.walk(directory.toPath())) {
				return (int) s.filter(path -> Files.isRegularFile(path)).count();
			} catch (IOException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Every load creates a fresh directory: "pvm-rfd-" in the system temp dir, or "rfd-" under the
	 * working dir when a service is set.
	 */
	private void initializeDirectory() throws IOException, TechErrorException {
		// Create temp dir in which we will store the resources.
		if (workingDirService == null) {
			directory = Files.createTempDirectory("pvm-rfd-").toFile();
		} else {
			directory = Files.createTempDirectory(workingDirService.getWorkingDir().toPath(), "rfd-").toFile();
		}
		// Set restrictive (owner only) permissions on the directory.
		int flagsSet = directory.setExecutable(true, true)?1:0;
		flagsSet+=directory.setWritable(true, true)?1:0;
		flagsSet+=directory.setReadable(true, true)?1:0;
		if ( flagsSet<3 )
		{
			LOGGER.debug("Could not restrict all permissions for {}", directory);
		}
	}

	private void handleResource(StringBuilder buffer, String name, String encoding, String charset) {
		if (directory == null) {
			LOGGER.warn("Not writing {} due to missing directory", name);
		} else if (StringUtils.isBlank(name) || name.contains("..")) {
			LOGGER.error("Cannot create resource named '{}'", name);
		} else {
			// The file is written in the charset named by the resource. An unknown charset name
			// throws from Charset.forName.
			try (FileWriter w = new FileWriter(makePath(new File(directory, name)), Charset.forName(charset))) {
				w.write(textToResourceAsString(buffer, encoding, charset));
			} catch (IOException e) {
				throw new RuntimeException("Failed to write resource '" + name + "': " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates missing parent directories for nested names such as "a/b/c.xsd". A failure is only
	 * logged, and the write then fails.
	 */
	private File makePath(File newFile) throws IOException {
		File f = newFile.getCanonicalFile().getParentFile();
		if ((f != null) && (!f.exists())) {
			if (!f.mkdirs()) {
				LOGGER.warn("Failed to create '{}' for '{}'", f, newFile);
			}
		}
		return newFile;
	}

	@Override
	public synchronized File getFileForPath(String pathToFile) {
		if (directory != null) {
			File f = new File(directory, pathToFile);
			if (f.exists()) {
				LOGGER.debug("Providing {}.", f.getPath());
				return f;
			}
		}
		// Falls back to the path as given, resolved against the process working directory.
		LOGGER.info("Failed to provide repository file for {}, resorting to local file.", pathToFile);
		return new File(pathToFile);
	}
	
	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	@Override
	public String toString() {
		return super.toString() + "[" + getInformationString() + "]";
	}

	@Override
	public String getInformationString() {
		return "count " + countFiles(directory) 
			+ ", version " + version
			+ ", dir " + directory
			+ ", url " + updateUrl;
	}

	/**
	 * Transforms a text resource to the text for that resource, possibly applying
	 * a transformation. Supported encodings are text/plain and text/base64.
	 * 
	 * @param buffer      contains the text
	 * @param encoding    of the data
	 * @param charsetName to use when decoding base64 data to text
	 * @return the resource
	 */
	public static String textToResourceAsString(StringBuilder buffer, String encoding,
			String charsetName) {
		// Any other encoding, null included, throws. Example: "aGk=" as text/base64 with UTF-8
		// gives "hi".
		if ("text/plain".equals(encoding)) {
			return buffer.toString();
		} else if ("text/base64".equals(encoding)) {
			if (!Charset.isSupported(charsetName)) {
				throw new IllegalArgumentException("Unsupported character set " + charsetName);
			}
			return new String(Base64.decodeBase64(buffer.toString()), Charset.forName(charsetName));
		} else {
			throw new IllegalArgumentException("Unsupported encoding " + encoding);
		}
	}
}

package nl.dorvolio.syrira.pvm.core;

/**
 * The configuration that the update service handed out: client code, configuration file name,
 * version and service URL.
 */
public class PvmConfiguration {

	private final String clientCode;
	private final String filename;
	private final String version;
	private final String url;

	public PvmConfiguration(String clientCode, String filename, String version, String url) {
		this.clientCode = clientCode;
		this.filename = filename;
		this.version = version;
		this.url = url;
	}

	public String getClientCode() {
		return clientCode;
	}

	public String getFilename() {
		return filename;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
}

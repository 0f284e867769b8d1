package nl.dorvolio.syrira.pvm.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nl.dorvolio.syrira.pvm.i18n.Translator;

import org.springframework.beans.factory.InitializingBean;

/**
 * AppInfo is a bean that contains information about
 * the name and version of the application. Each value
 * can only be set once by using its setter.
 * 
 *
 */
public class AppInfo implements InitializingBean{

	private String appVersion = null;
	private String appName = null;
	private String fileExtension = null;

	private Translator translator = null;

	/**
	 * Getter for the application version.
	 * @return String
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Setter for the application version.
	 * Ignored when the version has already been set.
	 * @param appVersion
	 */
	public void setAppVersion(String appVersion) {
		// A null argument leaves the value unset, so a later call can still fill it in. Only the
		// first non-null value sticks.
		if (this.appVersion == null) {
			this.appVersion = appVersion;
		}
	}

	/**
	 * Getter for the application name.
	 * @return String
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Setter for the application name.
	 * Ignored when the name has already been set.
	 * @param appName
	 */
	public void setAppName(String appName) {
		if (this.appName == null) {
			this.appName = appName;
		}
	}

	/**
	 * Getter for the application's file extension.
	 * The file extension is the accepted file extension
	 * for the file to parse 
	 * @return String
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Setter for the application's file extension.
	 * The file extension is the accepted file extension
	 * for the file to parse.
	 * Ignored when the extension has already been set.
	 * @param fileExtension
	 */
	public void setFileExtension(String fileExtension) {
		if (this.fileExtension == null) {
			this.fileExtension = fileExtension;
		}
	}

	/**
	 * Set the translator
	 * @param translator
	 */
	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	/**
	 * This function is called by Spring to indicate that all
	 * properties are set. It passes the application name and
	 * version (plain and URL encoded) to the translator as
	 * placeholder values.
	 */
	@Override
	public void afterPropertiesSet() {
		// Spring calls this once the properties are injected. The translator must be set by then.
		// appVersion and appName must be non-null too, because URLEncoder.encode throws
		// NullPointerException on null.
		translator.setPlaceholderValue("app.version", appVersion);
		translator.setPlaceholderValue("app.name", appName);
		// URLEncoder uses form encoding, so a space becomes '+' rather than "%20". For example,
		// "1.0 beta" becomes "1.0+beta".
		translator.setPlaceholderValue("app.version.urlencoded",
				URLEncoder.encode(appVersion, StandardCharsets.UTF_8));
		translator.setPlaceholderValue("app.name.urlencoded",
				URLEncoder.encode(appName, StandardCharsets.UTF_8));
	}

}

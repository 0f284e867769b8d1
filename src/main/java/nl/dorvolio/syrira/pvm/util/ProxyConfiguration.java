/*
 * Turns proxy settings into JVM-wide system properties and reports the outcome as a list of
 * messages. configure clears the previous messages, then either removes every proxy property when
 * no host is set or applies host, port and optional credentials and NTLM settings. The message
 * fields start as untranslated keys and are replaced by translations once a proxy is applied;
 * isProxyConfigurationAttempted and hasNoErrors compare against those same fields, so they reflect
 * the latest configure call.
 */
package nl.dorvolio.syrira.pvm.util;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.i18n.Translator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfiguration {

	private final static Logger LOGGER = LoggerFactory.getLogger(ProxyConfiguration.class);

	private final static String 
	HTTP_PROXY_HOST		 	= 	PropertiesUtil.HTTP_PROXY_HOST,
	HTTP_PROXY_PORT 	 	= 	PropertiesUtil.HTTP_PROXY_PORT,
	HTTP_PROXY_USER 	 	= 	PropertiesUtil.HTTP_PROXY_USER,
	HTTP_PROXY_PASSWORD 	= 	PropertiesUtil.HTTP_PROXY_PASSWORD,
	PROXY_AUTHENTICATIONSCHEMA_NTLM = PropertiesUtil.PROXY_AUTHENTICATIONSCHEMA_NTLM,
	PROXY_DOMAIN_NTLM = PropertiesUtil.PROXY_DOMAIN_NTLM;
	
	
	private Translator translator;
	/**
	 * Untranslated defaults, used as messages until getTranslations replaces them.
	 */
	private String errorNoPortSpecified="ERROR_NO_PORT_SPECIFIED",
	errorNoPasswordSpecified="ERROR_NO_PASSWORD_SPECIFIED",
	errorUnexpected="ERROR_UNEXPECTED",
	proxyNotConfigured="PROXY_NOT_CONFIGURED",
	configuringProxy="CONFIGURING_PROXY";
	
	
	private String host=null;
	private String port=null;
	private String user=null;
	private String password=null;
	private String ntlm=null;
	private String domain = null;

	/**
	 * Shared with callers through configure and getMessages, and cleared at the start of each
	 * configure.
	 */
	private List<String> messages = new ArrayList<String>();


	public List<String> configure() {
		messages.clear();
		try {
			// An unresolved ${http.proxyHost} placeholder counts as no host, just like null or
			// empty.
			if (this.host == null
					||  "".equals(this.host)
					||  "${http.proxyHost}".equals(this.host)){
				System.getProperties().remove(HTTP_PROXY_HOST);
				System.getProperties().remove(HTTP_PROXY_PORT);
				System.getProperties().remove(HTTP_PROXY_USER);
				System.getProperties().remove(HTTP_PROXY_PASSWORD);
				System.getProperties().remove(PROXY_AUTHENTICATIONSCHEMA_NTLM);
				System.getProperties().remove(PROXY_DOMAIN_NTLM);
				LOGGER.debug("No proxy configured.");
				
			} else{
				configureProxy();
			}
		} catch (Exception e) {
			// Any exception, including one from the translator, is logged and reported as
			// proxyNotConfigured; properties already written by that call stay set.
			LOGGER.info(errorUnexpected+": "+e.getMessage());
			LOGGER.debug(String.valueOf(e));
			messages.add(proxyNotConfigured);
		}
		
		return messages;
	}
	
	private void configureProxy(){
		getTranslations();
		messages.add(configuringProxy);
		// A missing port stops before any system property is written.
		if (this.port == null || "".equals(this.port)){
			messages.add(errorNoPortSpecified);
			messages.add(proxyNotConfigured);
			return;
		}
		
		
		System.getProperties().put(HTTP_PROXY_HOST, this.host);
		LOGGER.debug("Using "+HTTP_PROXY_HOST+"="+System.getProperty(HTTP_PROXY_HOST));

		System.getProperties().put(HTTP_PROXY_PORT, this.port);
		LOGGER.debug("Using "+HTTP_PROXY_PORT+"="+System.getProperty(HTTP_PROXY_PORT));
		
		if (this.user != null && !"".equals(this.user)){
			// A user without a password leaves host and port applied but sets no credentials, and
			// reports the proxy as not configured.
			if (this.password == null || "".equals(this.password)){
				messages.add(errorNoPasswordSpecified);
				messages.add(proxyNotConfigured);
			} else {
				System.getProperties().put(HTTP_PROXY_USER, this.user);
				LOGGER.debug("Using "+HTTP_PROXY_USER+"="+System.getProperty(HTTP_PROXY_USER));
				
				System.getProperties().put(HTTP_PROXY_PASSWORD, this.password);
				// only a mask is logged, never any part of the password
				String value = StringUtils.repeat('*', 10);

				LOGGER.debug("Using "+HTTP_PROXY_PASSWORD+"="+value);
			}
		}
		// Only null skips these; an empty string is still written.
		if (ntlm != null){
			System.getProperties().put(PROXY_AUTHENTICATIONSCHEMA_NTLM, ntlm);
			LOGGER.debug("Using authentication schema NTLM="+System.getProperty(PROXY_AUTHENTICATIONSCHEMA_NTLM));
		}
		if (domain != null){
			System.getProperties().put(PROXY_DOMAIN_NTLM, domain);
			LOGGER.debug("Using domain="+System.getProperty(PROXY_DOMAIN_NTLM));
		}
	}

	private void getTranslations() {
		this.errorNoPortSpecified = translator.getText("error.proxy.noport");
		this.errorNoPasswordSpecified = translator.getText("error.proxy.nopassword");
		this.errorUnexpected = translator.getText("error.proxy.unexpected");
		this.proxyNotConfigured = translator.getText("error.proxy.notconfigured");
		this.configuringProxy = translator.getText("error.proxy.configuring");
	}
	
	public boolean isProxyConfigurationAttempted(){
		// True after configureProxy ran or an exception was caught; false when configure only
		// cleared the properties.
		return (messages.contains(configuringProxy) || messages.contains(proxyNotConfigured));
	}
	
	public boolean hasNoErrors(){
		// Only the configuring notice is ignored, e.g. [configuring] gives true while
		// [configuring, no port, not configured] gives false; no messages at all also gives true.
		List<String> errors = new ArrayList<String>(messages);
		errors.remove(configuringProxy);
		return errors.isEmpty();
	}
	
	public List<String> getMessages() {
		// Returns the live list, which the next configure call clears.
		return messages;
	}
		
	public void setHost(String host) {
		this.host = host;
	}


	public void setPort(String port) {
		this.port = port;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getHost() {
		return host;
	}


	public String getPort() {
		return port;
	}


	public String getUser() {
		return user;
	}


	public String getPassword() {
		return password;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public String getNtlm() {
		return ntlm;
	}

	public void setNtlm(String ntlm) {
		this.ntlm = ntlm;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
	
}

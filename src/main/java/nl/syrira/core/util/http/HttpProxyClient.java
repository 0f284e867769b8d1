/*
 * Builds an Apache HttpClient that reads JVM system properties and, when a proxy host and a
 * numeric port are set, routes through that proxy, with credentials if a proxy user is also set.
 * Each call builds a new client, which the caller closes.
 */
package nl.syrira.core.util.http;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpHost;

/**
 * Creates HTTP clients that go through the proxy that ProxyConfiguration put in the system
 * properties (http.proxyHost, http.proxyPort, http.proxyUser, http.proxyPassword and, for NTLM,
 * proxy.authenticationschema.ntlm and proxy.domain.ntlm); without a proxy host they connect
 * directly.
 */
public class HttpProxyClient {

	public CloseableHttpClient createHttpClient() {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		// StringUtils.isNumeric is false for null, "" and values such as "-1" or "80a", so then no
		// explicit proxy or credentials are set.
		if (StringUtils.isNotBlank(host) && StringUtils.isNumeric(port)) {
			HttpHost proxy = new HttpHost(host, Integer.parseInt(port));
			builder.setProxy(proxy);
			String user = System.getProperty("http.proxyUser");
			if (StringUtils.isNotBlank(user)) {
				// A missing password becomes an empty char array, never null.
				char[] password = StringUtils.defaultString(System.getProperty("http.proxyPassword")).toCharArray();
				BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// AuthScope(proxy) offers these credentials only to the proxy's host and port.
				credentials.setCredentials(new AuthScope(proxy), createCredentials(user, password));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		return builder.build();
	}

	@SuppressWarnings("deprecation")
	private static org.apache.hc.client5.http.auth.Credentials createCredentials(String user, char[] password) {
		// parseBoolean is true only for "true" in any case, so a missing property gives plain
		// username/password credentials.
		if (Boolean.parseBoolean(System.getProperty("proxy.authenticationschema.ntlm"))) {
			return new NTCredentials(user, password, null, System.getProperty("proxy.domain.ntlm"));
		}
		return new UsernamePasswordCredentials(user, password);
	}
}

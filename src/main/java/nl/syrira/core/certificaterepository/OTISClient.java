/*
 * Downloads the trusted-certificate list with one HTTP GET to the configured url. Each call builds
 * its HTTP client through the proxy client and closes it right after. Status and body are captured
 * inside the response handler, so the checks run only after the connection is released. Callers
 * set url first, and can also set the proxy client and the timeout. A non-200 status or an empty
 * body becomes a TTPInformationException, while transport failures surface as IOException.
 */
package nl.syrira.core.certificaterepository;

import java.io.IOException;

import nl.syrira.core.certificaterepository.service.TTPInformationException;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the trusted-certificate list from the OTIS service (the url setting), through the proxy.
 */
public class OTISClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(OTISClient.class);

	private String url;
	private HttpProxyClient httpProxyClient = new HttpProxyClient();
	/**
	 * Used both for the wait for a pooled connection and for the wait for the response; the
	 * default is 10000 ms.
	 */
	private int timeoutMillis = 10000;

	/**
	 * The list exactly as the service sent it.
	 *
	 * @throws IOException when the service cannot be reached
	 * @throws TTPInformationException when it answers with an error status or nothing
	 */
	public byte[] fetchTTPInformation() throws IOException, TTPInformationException {
		LOGGER.info("Fetching the trusted-certificate list from {}", url);
		HttpGet get = new HttpGet(url);
		Timeout timeout = Timeout.ofMilliseconds(timeoutMillis);
		get.setConfig(RequestConfig.custom().setConnectionRequestTimeout(timeout).setResponseTimeout(timeout).build());
		Answer answer;
		try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			// The body is copied into memory while the response is still open. A missing entity
			// becomes an empty array, which the empty-body check below then rejects.
			answer = client.execute(get, response -> new Answer(response.getCode(),
					response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity())));
		}
		if (answer.status() != 200) {
			throw new TTPInformationException("OTIS answered HTTP status " + answer.status() + " for " + url);
		}
		if (answer.body().length == 0) {
			throw new TTPInformationException("OTIS sent an empty answer for " + url);
		}
		return answer.body();
	}

	private record Answer(int status, byte[] body) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
}

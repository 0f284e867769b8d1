package nl.syrira.core.util.messagesender;

import java.io.IOException;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a message (a kept .syrira file) to the PVG receiver, through the proxy-aware HTTP client.
 */
public class HttpClientMessageSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientMessageSender.class);

	private HttpProxyClient httpProxyClient;
	private String receiverUrl;

	/**
	 * Posts the entity as the request body and returns the HTTP status of the answer.
	 */
	public int send(HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(receiverUrl);
		post.setEntity(entity);
		try (CloseableHttpClient client = httpProxyClient.createHttpClient()) {
			int status = client.execute(post, response -> {
				EntityUtils.consume(response.getEntity());
				return response.getCode();
			});
			LOGGER.debug("POST {} answered HTTP {}", receiverUrl, status);
			return status;
		}
	}

	public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
		this.httpProxyClient = httpProxyClient;
	}

	public void setReceiverUrl(String receiverUrl) {
		this.receiverUrl = receiverUrl;
	}
}

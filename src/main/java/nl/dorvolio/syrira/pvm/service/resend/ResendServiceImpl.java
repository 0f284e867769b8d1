/*
 * Re-uploads a local file over HTTP, streaming its bytes through a counting stream so the file's
 * progress callback sees fractions from 0 to 1. send delegates to openViaClient, which marks the
 * file retried, resets progress and response, posts the stream through the injected message sender
 * and treats any status other than 200 as failure. send logs and swallows every exception,
 * including that one, so callers learn the outcome from the file's stored HTTP response.
 */
package nl.dorvolio.syrira.pvm.service.resend;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import nl.syrira.core.util.messagesender.HttpClientMessageSender;

import org.apache.commons.io.input.CountingInputStream;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResendServiceImpl implements ResendService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResendServiceImpl.class);

	/**
	 * Must be set through setHttpClientMessageSender before send is called; otherwise the call
	 * fails and the failure is only logged.
	 */
	private HttpClientMessageSender httpClientMessageSender;

	@Override
	public void send(SyriRaFile syriraFile) throws IOException {
		try {
			openViaClient(syriraFile);
		} catch (Exception e) {
			LOGGER.error("Upload failed", e);
		}
	}

	private void openViaClient(final SyriRaFile syriraFile) throws IOException {
		syriraFile.setRetried(true);
		syriraFile.uploadProgress(0f);
		// Reset to 0 so a failure before the server answers leaves no status from an earlier
		// attempt.
		syriraFile.setHttpResponse(0);
		try (InputStream content = open(syriraFile)) {
			InputStreamEntity entity = new InputStreamEntity(content, null);
			LOGGER.debug("Starting upload {}", syriraFile);
			int httpResponse = httpClientMessageSender.send(entity);
			syriraFile.setHttpResponse(httpResponse);
			LOGGER.debug("Upload {} complete (HTTP:{})", syriraFile, syriraFile.getHttpResponse());
			if (syriraFile.getHttpResponse() != 200) {
				throw new IOException("Unexpected HTTP response: " + syriraFile.getHttpResponse());
			}
			syriraFile.uploadProgress(1f);
		}
	}

	// Stream that reports upload progress to the file's callback as bytes are read
	private CountingInputStream open(final SyriRaFile syriraFile) throws FileNotFoundException {
		return new CountingInputStream(new FileInputStream(syriraFile.getFile())) {
			@Override
			protected synchronized void afterRead(int n) {
				try {
					super.afterRead(n);
				} catch (Exception e) {
					LOGGER.error("Progress update failed", e);
				}
				if (syriraFile.getSize() != 0) {
					// Example: 512 of 2048 bytes read gives progress 0.25; zero-size files skip
					// this to avoid a NaN or infinite fraction.
					syriraFile.uploadProgress((float) getByteCount() / syriraFile.getSize());
				}
			}
		};
	}

	public void setHttpClientMessageSender(HttpClientMessageSender httpClientMessageSender) {
		this.httpClientMessageSender = httpClientMessageSender;
	}

}

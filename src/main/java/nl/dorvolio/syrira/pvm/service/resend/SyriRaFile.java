/*
 * Local file entry for resending that adds a retry flag, the last HTTP status and an optional
 * progress callback to the inherited file metadata. ResendServiceImpl sets the flag and status,
 * and uploadProgress forwards progress to the callback only when one is set.
 */
package nl.dorvolio.syrira.pvm.service.resend;

import java.io.File;
import java.util.Date;

import nl.syrira.pvm.core.util.impl.AbstractLocalSyriraFile;

public class SyriRaFile extends AbstractLocalSyriraFile {

	private boolean retried = false;
	private ProgressCallback callback;
	/**
	 * -1 means no upload has been attempted yet; a resend sets it to 0, then to the server's
	 * status.
	 */
	private int httpResponse = -1;

	public SyriRaFile(File file) {
		super(file);
	}

	public boolean resendInProgress() {
		return callback != null;
	}

	@Override
	public String toString() {
		return getFile().toString();
	}

	public void uploadProgress(float progress) {
		if (callback != null) {
			callback.progress(this, progress);
		}
	}

	public boolean isRetried() {
		return retried;
	}

	public void setRetried(boolean retried) {
		this.retried = retried;
	}

	public int getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(int httpResponse) {
		this.httpResponse = httpResponse;
	}

	public void setCallback(ProgressCallback callback) {
		this.callback = callback;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public String getDestination() {
		return destination;
	}

	public Date getProcessingDate() {
		return processingDate;
	}

	public long getSize() {
		return size;
	}

}

package nl.dorvolio.syrira.pvm.service.resend;

/**
 * The shown resend calls this with 0 at start, read fractions in between, and 1 only after HTTP
 * 200.
 */
public interface ProgressCallback {

	/**
	 * Send upload progress result.
	 * 
	 * @param syriraFile Local file
	 * @param progress    progress from 0 to 1
	 */
	void progress(SyriRaFile syriraFile, float progress);
}

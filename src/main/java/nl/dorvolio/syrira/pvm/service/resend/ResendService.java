package nl.dorvolio.syrira.pvm.service.resend;

import java.io.IOException;

/**
 * The shown implementation logs failures instead of throwing, so read the outcome from the file's
 * HTTP response.
 */
public interface ResendService {

	/**
	 * Resend document to the server
	 * 
	 * @param syriraFile Local file
	 * @throws IOException
	 */
	void send(SyriRaFile syriraFile) throws IOException;
}

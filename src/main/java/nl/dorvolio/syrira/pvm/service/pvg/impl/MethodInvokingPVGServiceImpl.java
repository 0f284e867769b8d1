/*
 * Sends a file by calling Pvg.goPVG in the same process with command-line style arguments built
 * from the user properties, then turns the returned exit code into exceptions through PvgExitCode.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.io.File;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.UploadingException;
import nl.syrira.domains.generic.pvm.Pvg;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MethodInvokingPVGServiceImpl extends BasePvgService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodInvokingPVGServiceImpl.class);

	@Override
	public void sendViaPvg(File outgoingFile) throws TechErrorException, UploadingException {
		Properties properties = getPropertiesUtil().loadUserProperties(null);
		String password = properties.getProperty("pvg.p12password");
		String proxypass = properties.getProperty("http.proxyPassword");

		// passwords are masked in the logged arguments and filled in afterwards
		final String[] args = { "-proxypassword", StringUtils.isBlank(proxypass) ? "" : "***", "-p12password",
				StringUtils.isBlank(password) ? "" : "***", "-inputfile", outgoingFile.getPath(), "-pvgPropertiesFile",
				outgoingFile.getParent() };
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Running PVG with args {}", StringUtils.join(args, " "));
		}
		// Positions 1 and 3 hold the values after -proxypassword and -p12password; they are filled
		// only after the debug log is written. The -pvgPropertiesFile argument is the message
		// file's directory, which File.getParent gives as null for a bare file name.
		args[1] = proxypass;
		args[3] = password;
		int exitCode = Pvg.goPVG(args);
		throwExceptionForPvg(exitCode);
	}
}

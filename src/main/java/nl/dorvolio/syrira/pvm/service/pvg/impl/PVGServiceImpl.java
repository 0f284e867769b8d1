package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.UploadingException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PVGServiceImpl extends BasePvgService {
	private Logger logger = Logger.getLogger(getClass());
	private String batchFileLocation;
	/**
	 * Runs the batch file with the outgoing file path as its one argument. A failure to start
	 * or read the process becomes a TechErrorException. The exit code is mapped outside the try,
	 * so whatever throwExceptionForPvg throws is not rewrapped here.
	 */
	@Override
	public void sendViaPvg(File outgoingFile) throws TechErrorException,UploadingException {
		
		int pvgExitCode;
		try {
			String[] batchCommand = { batchFileLocation, outgoingFile.getPath() };
			Process process = new ProcessBuilder(batchCommand).redirectErrorStream(true).start();
			logger.debug("Running batch command of PVG: "+String.join(" ", batchCommand));			
			pvgExitCode=handlePvgProcess(process);
			logger.debug("Read PVG exit code: "+pvgExitCode);
		} catch (Exception e) {
			logger.error("Problem during sending: "+e,e);
			throw new TechErrorException(e.getMessage(),e);
		}			

		throwExceptionForPvg(pvgExitCode);
	}
	
	
	/**
	 * The error stream is merged into standard output (sendViaPvg), so the error stream ends at
	 * once and standard output, drained to end of stream, holds both; only then is the exit code
	 * awaited. Every line is logged at debug level, and both readers are closed even on failure.
	 */
	private int handlePvgProcess(Process process) throws IOException,
			InterruptedException {
		BufferedReader stdInput=null;
		BufferedReader stdError=null;
		
		try {
			stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
			stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			String s;
			logger.debug("---- Start PVG Errors ----");  
			while ((s = stdError.readLine()) != null) {  
			    logger.debug(s);  
			}  
			logger.debug("---- Start PVG Output ----");  
			while ((s = stdInput.readLine()) != null) {  
			    logger.debug(s);  
			}  

			int pvgExitCode = process.waitFor();
			logger.debug("----- End PVG Output -----");  
			return pvgExitCode;

		}finally{
			IOUtils.closeQuietly(stdInput);
			IOUtils.closeQuietly(stdError);
		}
		
	}

	public void setBatchFileLocation(String batchFileLocation) {
		this.batchFileLocation = batchFileLocation;
	}

}

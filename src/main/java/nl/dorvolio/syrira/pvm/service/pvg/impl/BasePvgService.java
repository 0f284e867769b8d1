/*
 * Sends a message file in fixed steps: sendToDestinations gets the destinations from the
 * DestinationsProvider, writes them through PropertiesUtil, calls the subclass's sendViaPvg, and
 * records the outcome in the WizardState. A TechErrorException sets the technical-problem result
 * and is rethrown. Any other exception from sending becomes EXIT_CODE_UPLOADING_ERR, which also
 * stores the not-send directory as uploading message. Both collaborators come in through setters
 * and must be set before a call.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.UploadingException;
import nl.dorvolio.syrira.pvm.gui.SendingResult;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasePvgService implements PVGService {

	private static final Logger LOGGER = LoggerFactory.getLogger(BasePvgService.class);

	private PropertiesUtil propertiesUtil;
	private DestinationsProvider destinationsProvider;

	@Override
	public AppExitCode sendToDestinations(String filename, WizardState wizardState) throws TechErrorException {
		try {
			return sendToDestinationsSettingResultProperty(filename, wizardState);
		} catch (TechErrorException exception) {
			LOGGER.error("Problem sending: {}", filename, exception);
			// Setting the result here also covers a failed properties update, which reaches this
			// point without touching the wizard state.
			wizardState.setSendingResult(SendingResult.ENTRY_TECHNICALPROBLEM);
			// The new exception takes the caught one's message and cause; the caught exception
			// itself is only logged.
			throw new TechErrorException(exception.getMessage(), exception.getCause());
		}
	}

	@Override
	public RouteCertificates listDestinations() {
		// List.copyOf returns an unmodifiable copy and throws NullPointerException for a null
		// collection or a null element.
		List<Destination> destinations = List.copyOf(destinationsProvider.findDestinations());
		return new RouteCertificates(destinations);
	}

	private AppExitCode sendToDestinationsSettingResultProperty(String filename, WizardState wizardState)
			throws TechErrorException {

		Collection<Destination> destinations = destinationsProvider.findDestinations();
		File fileToSend = new File(filename);
		log(fileToSend, destinations);
		AppExitCode overallResult = AppExitCode.EXIT_CODE_SUCCESS;

		// With no destinations the properties update and the send are both skipped, and the result
		// stays EXIT_CODE_SUCCESS.
		if (!destinations.isEmpty()) {
			// Runs before the send; an IOException here becomes a TechErrorException and nothing
			// is sent.
			updatePvgProperties(destinations);
			// send
			overallResult = send(fileToSend, wizardState);
		}

		// record sending results in wizard state
		updateWizardState(overallResult, wizardState);
		return overallResult;
	}

	private void log(File fileToSend, Collection<Destination> destinations) {
		List<String> names = new ArrayList<>();
		for (Destination destination : destinations) {
			names.add(destination.getName());
		}
		if (names.isEmpty()) {
			LOGGER.info("Skip sending of {} because no destinations have been provided", fileToSend.getName());
		} else if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Sending {} to {}", fileToSend.getName(), StringUtils.join(names, ", "));
		}
	}

	private void updatePvgProperties(Collection<Destination> destinations) throws TechErrorException {
		try {
			propertiesUtil.updatePvgPropertiesFile(destinations);
		} catch (IOException e) {
			String message = "Could not update pvg.properties with the destinations data: " + e.getMessage();
			LOGGER.error(message, e);
			throw new TechErrorException(message, e);
		}
	}

	private AppExitCode send(File messageFile, WizardState wizardState) throws TechErrorException {
		try {
			sendViaPvg(messageFile);
			return AppExitCode.EXIT_CODE_SUCCESS;
		} catch (TechErrorException e) {
			// Covers for example exit codes 2 and 3 or an unknown code from PvgExitCode; the
			// result is set here and again in sendToDestinations before the rethrow.
			wizardState.setSendingResult(SendingResult.ENTRY_TECHNICALPROBLEM);
			throw new TechErrorException(e.getMessage(), e);
		} catch (Exception exception) {
			// Every other exception is logged only at debug level and turns into
			// EXIT_CODE_UPLOADING_ERR instead of propagating.
			LOGGER.debug("Problem sending: {}", exception, exception);
			return AppExitCode.EXIT_CODE_UPLOADING_ERR;
		}
	}
	
	private void updateWizardState(AppExitCode result, WizardState wizardState) {
		switch (result) {
		case EXIT_CODE_SUCCESS:
			wizardState.setSendingResult(SendingResult.ENTRY_NOERRORS);
			break;
		case EXIT_CODE_UPLOADING_ERR:
			wizardState.setSendingResult(SendingResult.ENTRY_PROBLEMSSENDING);
			// The uploading message gets the canonical not-send directory path, or null when that
			// path cannot be resolved.
			wizardState.setUploadingMsg(getWorkingDirNotSend());
			break;
		default:
			wizardState.setSendingResult(SendingResult.ENTRY_TECHNICALPROBLEM);
		}
	}

	private String getWorkingDirNotSend() {
		try {
			return propertiesUtil.getDirNotSend().getCanonicalPath();
		} catch (IOException e) {
			LOGGER.warn("A not send directory is configured but with a incorrect path", e);
		}
		return null;
	}

	protected void throwExceptionForPvg(int pvgExitCodeInt) throws TechErrorException, UploadingException {
		// getValue throws TechErrorException for an unknown code; a known code then throws or
		// returns as its constant defines.
		PvgExitCode exitCode = PvgExitCode.getValue(pvgExitCodeInt);
		exitCode.throwExceptionIfApplicable();
	}


	public void setDestinationsProvider(DestinationsProvider destinationsProvider) {
		this.destinationsProvider = destinationsProvider;
	}

	/**
	 * Subclasses do the actual transfer and can signal failure only by throwing.
	 */
	public abstract void sendViaPvg(File messageFile) throws TechErrorException, UploadingException;


	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public PropertiesUtil getPropertiesUtil() {
		return propertiesUtil;
	}
}

/*
 * Chooses a processor by which pseudonym methods ("SHA", "SYRIRA") are supported by every
 * destination that the filename provider finds, as reported by the certificate repository. Up to
 * four processors are configured. Each dependency setter passes its argument on to the non-null
 * processors, deduplicated so a processor filling several roles is configured only once. select
 * runs afresh on every runProcessing and listDestinations call, so both follow the current
 * destinations.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.pvg.impl.FilenameDestinationsProvider;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PseudonymTypeSupportFileProcessorDelegator implements PvmFileProcessor{

	private static final Logger LOGGER = LoggerFactory.getLogger(PseudonymTypeSupportFileProcessorDelegator.class);

	private PvmFileProcessor processorSHA;
	private PvmFileProcessor processorSyriRa;
	private PvmFileProcessor processorBoth;
	private PvmFileProcessor processorDefault;

	private FilenameDestinationsProvider destinationsProvider;

	private CertificateRepository certificateRepository;

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public void setDestinationsProvider(FilenameDestinationsProvider destinationsProvider) {
		this.destinationsProvider = destinationsProvider;
	}

	public void setProcessorBoth(PvmFileProcessor processorBoth) {
		this.processorBoth = processorBoth;
	}

	public void setProcessorSHA(PvmFileProcessor processorSHA) {
		this.processorSHA = processorSHA;
	}

	public void setProcessorSyriRa(PvmFileProcessor processorSyriRa) {
		this.processorSyriRa = processorSyriRa;
	}

	public void setProcessorDefault(PvmFileProcessor processorDefault) {
		this.processorDefault = processorDefault;
	}

	/**
	 * Order is SyriRa, SHA, Both, Default; distinct drops repeats by equals and keeps the first
	 * occurrence.
	 */
	private List<PvmFileProcessor> nonNullDelegates(){
		return Stream.of(processorSyriRa, processorSHA, processorBoth, processorDefault)
				.filter(Objects::nonNull)
				.distinct()
				.toList();
	}

	/**
	 * Each distinct non-null processor is validated once; the first failure stops the loop.
	 */
	@Override
	public void validateConfig() throws ConfigValidationException {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.validateConfig();
		}
	}

	@Override
	public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
		LOGGER.info("Run file processing by delegation...");
		// Selection happens at run time, after all setter calls, so the destinations found now
		// decide the processor.
		PvmFileProcessor fileProcessor = select();
		return fileProcessor.runProcessing(controller);
	}

	private PvmFileProcessor select() {
		Collection<Destination> destinations = destinationsProvider.findDestinations();
		// The fixed set of pseudonym methods that the selection knows about.
		HashSet<String> allMethods = new HashSet<>(List.of("SHA", "SYRIRA"));
		// Keep only the pseudonym methods supported by every destination
		HashSet<String> commonMethods = new HashSet<>(allMethods);
		// With no destinations, both methods stay supported. For example, if destination A
		// supports SHA and SYRIRA and B supports only SHA, the result is {SHA} and processorSHA
		// is chosen.
		for(Destination d : destinations) {
			// Any method a destination reports other than "SHA" and "SYRIRA" has no effect on the
			// choice.
			HashSet<String> destinationMethods = new HashSet<>(certificateRepository.getSupportedMethods(d.getName()));
			for(String method : allMethods) {
				if(!destinationMethods.contains(method)){
					commonMethods.remove(method);
				}
			}
		}

		if(commonMethods.size()>1) {
			// When both methods are common, processorBoth is used, or processorSHA if
			// processorBoth is unset.
			return Optional.ofNullable(processorBoth).orElse(processorSHA);
		}else if(commonMethods.contains("SHA")) {
			return processorSHA;
		}else if(commonMethods.contains("SYRIRA")) {
			return processorSyriRa;
		}

		// When no method is common to all destinations, processorDefault is used, or
		// processorSyriRa if it is unset.
		return Optional.ofNullable(processorDefault).orElse(processorSyriRa);
	}

	@Override
	public void setTranslator(ITranslator translator) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setTranslator(translator);
		}
	}

	@Override
	public void setConfigValidator(ConfigFileValidator configValidator) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setConfigValidator(configValidator);
		}

	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setRequiredTranslatorKeys(requiredTranslatorKeys);
		}
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setPvmConfig(pvmConfig);
		}
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setWizardState(wizardState);
		}
	}

	@Override
	public void setProgressTracker(ProgressTracker progressTracker) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setProgressTracker(progressTracker);
		}
	}

	@Override
	public void setSummaryService(SummaryService summaryService) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setSummaryService(summaryService);
		}
	}

	@Override
	public void setPvgService(PVGService pvgService) {
		for(PvmFileProcessor p : nonNullDelegates()) {
			p.setPvgService(pvgService);
		}
	}

	@Override
	public RouteCertificates listDestinations() {
		// Reports the destinations of the processor that a run would use right now.
		return select().listDestinations();
	}

}

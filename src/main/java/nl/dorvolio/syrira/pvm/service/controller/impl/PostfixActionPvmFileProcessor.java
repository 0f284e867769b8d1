/*
 * Wraps another file processor and runs each configured PostfixAction, in list order, before
 * handing the run to it. afterProcessing is called in a finally block with the delegate's exit
 * code, or null if the delegate threw; here it does nothing, and subclasses can override either
 * hook. Listing destinations and config validation go straight to the delegate, while the other
 * dependency setters discard their argument.
 */
package nl.dorvolio.syrira.pvm.service.controller.impl;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.pvm.core.PvmConfig;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.syrira.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.syrira.pvm.service.controller.PostfixAction;
import nl.dorvolio.syrira.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.syrira.pvm.service.pvg.PVGService;
import nl.dorvolio.syrira.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.syrira.pvm.service.summary.SummaryService;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

public class PostfixActionPvmFileProcessor implements PvmFileProcessor {

	private PvmFileProcessor delegate;
	private List<PostfixAction> postfixActions = new ArrayList<>();

	public void setDelegate(PvmFileProcessor delegate) {
		this.delegate = delegate;
	}

	/**
	 * Replaces the list; the given list object is stored as is.
	 */
	public void setPostfixActions(List<PostfixAction> postfixActions) {
		this.postfixActions = postfixActions;
	}

	@Override
	public AppExitCode runProcessing(DisplayController displayController) throws TechErrorException {
		beforeProcessing();
		// Stays null if the delegate throws, so afterProcessing has to accept a null result.
		AppExitCode r = null;
		try {
			r = delegate.runProcessing(displayController);
			return r;
		}finally{
			afterProcessing(r);
		}
	}

	protected void beforeProcessing() {
		applyActions();
	}

	protected void afterProcessing(AppExitCode processingResult) {
		;
	}

	private void applyActions() {
		for(PostfixAction action : postfixActions) {
			// An exception from one action skips the remaining actions, the delegate run and
			// afterProcessing, since beforeProcessing runs outside the try block.
			action.fix();
		}
	}

	@Override
	public void setConfigValidator(ConfigFileValidator validator) {
		;
	}

	@Override
	public void setProgressTracker(ProgressTracker tracker) {
		;
	}

	@Override
	public void setPvgService(PVGService pvgService) {
		;
	}

	@Override
	public RouteCertificates listDestinations() {
		return delegate.listDestinations();
	}

	@Override
	public void setPvmConfig(PvmConfig pvmConfig) {
		;
	}

	@Override
	public void setRequiredTranslatorKeys(RequiredTranslatorKeys keys) {
		;
	}

	@Override
	public void setSummaryService(SummaryService summaryService) {
		;
	}

	@Override
	public void setTranslator(ITranslator translator) {
		;
	}

	@Override
	public void setWizardState(WizardState wizardState) {
		;
	}

	@Override
	public void validateConfig() throws ConfigValidationException {
		this.delegate.validateConfig();
	}
}

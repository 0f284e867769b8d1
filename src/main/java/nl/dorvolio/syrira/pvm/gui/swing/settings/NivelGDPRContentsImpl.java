/*
 * Defines the three GDPR input fields AGB, BSN and Patientnummer with their regex checks, and maps
 * the entered values into a PVMInputXMLFile. Values are read by position, so the order in
 * initializeModels and getFields must match indices 0, 1 and 2 in createPVMInputXMLFile.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

public class NivelGDPRContentsImpl extends GDPRContents {

	private static final String FIELD_AGB = "AGB";
	private static final String FIELD_BSN = "BSN";
	private static final String FIELD_PATIENTNUMMER = "Patientnummer";
	
	@Override
	protected PVMInputXMLFile createPVMInputXMLFile(final WizardState wizardState, final List<String> inputs, final String information) {
		return new PVMInputXMLFile().
				setAppInfo(wizardState.getAppInfo()).
				addSourceValue("AGB", inputs.get(0)).
				addSourceValue("built-in:BSN", inputs.get(1)).
				addSourceValue("patientNummer", inputs.get(2)).
				setFilenamePrefix(translator.getTextOrDefault("tab.gdpr.xml.filename.prefix","syrira_gdpr")).
				textUnderData(information).
				addAttribute("AGB", inputs.get(0));
	}

	@Override
	public List<Model> initializeModels() {
		final List<Model> result = new ArrayList<>();
		
		// AGB accepts one to eight digits.
		addNewTextFieldModel(result, FIELD_AGB, 15, true, "[0-9]{1,8}");
		
		// Accepts nine digits not starting with zero, or eight digits not starting with zero with
		// an optional leading zero, e.g. 123456789 or 012345678; the eleven-proof validator then
		// checks the digits.
		final Model bsnModel = addNewTextFieldModel(result, FIELD_BSN, 15, false, "0?[1-9]\\d{7}|[1-9]\\d{8}");
		final ElevenProofTextValidator validator = new ElevenProofTextValidator();
		validator.setErrorMessage("tab.gdpr.field.elevenproof.2");
		bsnModel.addValidator(validator);
		
		addNewTextFieldModel(result, FIELD_PATIENTNUMMER, 15, false, ".{0,255}");
		
		return result;
	}
	
	@Override
	public List<String> getFields() {
		return List.of(FIELD_AGB, FIELD_BSN, FIELD_PATIENTNUMMER);
	}
}

/*
 * Supplies GDPR tab contents with a single BSN field: a text model with a digit pattern and an
 * eleven-proof validator, and an XML input file that carries the entered BSN. The column count and
 * whether the field is required come from translations, with defaults of 15 and true.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RLVGDPRContentsImpl extends GDPRContents {
    private static final Logger LOGGER = LoggerFactory.getLogger(RLVGDPRContentsImpl.class);
    private static final String FIELD_BSN = "BSN";

    @Override
    protected PVMInputXMLFile createPVMInputXMLFile(WizardState wizardState, List<String> inputs, String information) {
        // inputs.get(0) is the BSN because getFields lists only that field; an empty list throws
        // IndexOutOfBoundsException. The filename prefix falls back to "syrira_gdpr".
        return new PVMInputXMLFile().setAppInfo(wizardState.getAppInfo())
                .addSourceValue("built-in:" + FIELD_BSN, inputs.get(0))
                .setFilenamePrefix(this.translator.getTextOrDefault("tab.gdpr.xml.filename.prefix", "syrira_gdpr"))
                .textUnderData(information);
    }

    @Override
    public List<Model> initializeModels() {
        List<Model> models = new ArrayList<>();
        // /////////
        // BSN
        // /////////
        int columnsForBSN = 15;
        // A non-numeric translation keeps 15 and is only logged.
        try {
            columnsForBSN = Integer.parseInt(this.translator.getTextOrDefault("tab.gdpr.field.columns.1", "15"));
        } catch (NumberFormatException nfe) {
            LOGGER.error("Could not set the number of columns due to parsing error on tab.gdpr.field.columns.1: {}", nfe.getMessage());
        }
        // parseBoolean is true only for "true" ignoring case, so any other translated value makes
        // the field optional.
        boolean requiredBSN = Boolean.parseBoolean(this.translator.getTextOrDefault("tab.gdpr.field.required.1", "true"));
        // The first alternative allows eight digits starting non-zero, optionally led by a single
        // 0; the second allows nine digits starting non-zero.
        Model model = addNewTextFieldModel(models, FIELD_BSN, columnsForBSN, requiredBSN, "0?[1-9]\\d{7}|[1-9]\\d{8}");
        ElevenProofTextValidator validator = new ElevenProofTextValidator();
        // The error message is given as a translation key, not as display text.
        validator.setErrorMessage("tab.gdpr.field.elevenproof.1");
        model.addValidator(validator);
        return models;
    }

    @Override
    public List<String> getFields() {
        return List.of(FIELD_BSN);
    }
}

/*
 * Defines a three-field GDPR form (koppelnummer, AGB, ZA) and maps the entered values into a
 * PVMInputXMLFile. initializeModels and getFields list the fields in the same order, and
 * GDPRPanelImpl collects the inputs in that order. That is why createPVMInputXMLFile can read them
 * by index 0, 1 and 2.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.certificate.Model;

/**
 * Example implementation of GDPRContents, do something similar yourself.
 * <p>
 * Beware:
 * the inputs are expected in the order of the fields returned by getFields().
 * This is NOT validated.
 *
 */
public class AkwaGDPRContentsImpl extends GDPRContents {

    private static final String FIELD_KOPPELNUMMER = "koppelnummer";
    private static final String FIELD_AGB = "AGB";
    private static final String FIELD_ZORGAANBIEDER = "ZA";

    @Override
    protected PVMInputXMLFile createPVMInputXMLFile(WizardState wizardState, List<String> inputs, String information) {
        // The AGB value is written twice, as a source value and as an attribute, both under the
        // lowercase key "agb". The ZA value only becomes an attribute.
        return new PVMInputXMLFile()
                .setAppInfo(wizardState.getAppInfo())
                .addSourceValue(FIELD_KOPPELNUMMER, inputs.get(0))
                .addSourceValue("agb", inputs.get(1)) //requires lowercase!
                .setFilenamePrefix(translator.getTextOrDefault("tab.gdpr.xml.filename.prefix", "syrira_gdpr"))
                .textUnderData(information)
                .addAttribute("za", inputs.get(2))
                .addAttribute("agb", inputs.get(1));
    }

    @Override
    public List<Model> initializeModels() {
        // Models get 1-based indexes from their position, so the order of these calls fixes the
        // translation keys; for example, the AGB field reads tab.gdpr.field.label.2.
        List<Model> models = new ArrayList<>();
        // 1
        addNewTextFieldModel(models, FIELD_KOPPELNUMMER, 15, true, "(?i)[a-z0-9]{4,}");
        // 2
        addNewTextFieldModel(models, FIELD_AGB, 15, true,
                "[0-9]{6,9}");
        // 3
        addNewTextFieldModel(models, FIELD_ZORGAANBIEDER, 15, false,
                ".{0,255}");
        return models;
    }

    @Override
    public List<String> getFields() {
        return List.of(FIELD_KOPPELNUMMER,
                FIELD_AGB,
                FIELD_ZORGAANBIEDER);
    }
}

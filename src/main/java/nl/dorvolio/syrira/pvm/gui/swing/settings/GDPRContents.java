/*
 * Base for the field set of a GDPR request form and for writing the filled form to a file. A
 * subclass lists its fields in getFields, builds matching Models in initializeModels via
 * addNewTextFieldModel, and turns the entered values into a PVMInputXMLFile. setTranslator must be
 * called before initializeModels, because building a model looks up translation keys. createFile
 * wraps the subclass's XML building, adds an optional header text and turns any failure into a
 * null result.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.dorvolio.syrira.pvm.gdpr.PVMInputXMLFile;
import nl.dorvolio.syrira.pvm.gui.WizardState;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RegexpTextValidator;
import nl.dorvolio.syrira.pvm.service.validator.impl.RequiredTextValidator;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.dorvolio.syrira.pvm.service.formulas.impl.ElevenProofImpl;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GDPRContents {

    private static final Logger LOGGER = LoggerFactory.getLogger(GDPRContents.class);
    /**
     * Set through setTranslator. createTextFieldModel uses it without a null check, while
     * createFile tolerates null.
     */
    protected ITranslator translator;

    /**
     * Override if you have fields to be entered by the user.
     */
    public List<Model> initializeModels() {
        return new ArrayList<>();
    }

    protected abstract PVMInputXMLFile createPVMInputXMLFile(WizardState wizardState, List<String> inputs, String information);

    public List<String> getFields() {
        return new ArrayList<>();
    }

    /**
     * Creates the GDPR request file, returns null if writing it failed.
     */
    protected File createFile(WizardState wizardState, List<String> inputs, String information) {
        try {
            PVMInputXMLFile xml = createPVMInputXMLFile(wizardState, inputs, information);

            // The header is added only when a translation for the key exists; otherwise the file
            // has no header.
            if (translator != null && translator.isTranslationAvailable("tab.gdpr.xml.headerText")) {
                xml.includeHeaderText(translator.getText("tab.gdpr.xml.headerText"));
            }
            return xml.asFile();
        } catch (Exception e) {
            LOGGER.error("Writing GDPR request to file failed...sorry!", e);
            return null;
        }
    }

    protected Model addNewTextFieldModel(Collection<? super Model> list, String name, int columns, boolean required, String defaultValidationRegexp) {
        // The index is 1-based from the list position: the first model added to an empty list gets
        // index 1, and its keys end in .1.
        int index = list.size()+1;
        Model model = createTextFieldModel(index, name, columns, required, defaultValidationRegexp);
        list.add(model);
        return model;
    }

    protected Model createTextFieldModel(int index, String name, int columns, boolean required, String defaultValidationRegexp) {
        Model model = new Model();
        model.setColumns(columns);
        model.setFieldName(name);
        model.setLabelText("tab.gdpr.field.label." + index);
        model.setTooltip("tab.gdpr.field.tooltip." + index);
        model.setPlaceholder("tab.gdpr.field.placeholder." + index);
        // Optional fields get only the pattern validator. Required ones get the required validator
        // first, with message key tab.gdpr.field.verplicht.N.
        if (required) {
            TextValidator validator = new RequiredTextValidator();
            validator.setErrorMessage("tab.gdpr.field.verplicht." + index);
            model.addValidator(validator);            
        }
        TextValidator validator = new RegexpTextValidator();
        // A translation under tab.gdpr.field.regex.N overrides the default pattern, so the
        // accepted input can change per deployment without code changes.
        validator.setParameter(translator.getTextOrDefault("tab.gdpr.field.regex." + index, defaultValidationRegexp));
        validator.setErrorMessage("tab.gdpr.field.patroon." + index);
        model.addValidator(validator);
        return model;
    }

    /**
     * GDPRPanelImpl uses this count to decide how many inputs to place.
     */
    int getFieldCount() {
        return getFields().size();
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }


    /**
     * Rejects non-blank input that is not eleven proof.
     */
    public static class ElevenProofTextValidator implements TextValidator {

        private final ElevenProofImpl elevenProof = new ElevenProofImpl();
        private String errorMessage = "not eleven proof";

        @Override
        public String validate(String input) {
            // Blank input passes, leaving emptiness checks to a RequiredTextValidator. A null
            // result means valid; any other result is the error message.
            if (!StringUtils.isBlank(input) && !elevenProof.isValid(input)) {
                return errorMessage;
            }
            return null;
        }

        /**
         * No parameter is needed, so any value passed here is ignored.
         */
        @Override
        public void setParameter(String parameter) {
        }

        @Override
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

    }
}

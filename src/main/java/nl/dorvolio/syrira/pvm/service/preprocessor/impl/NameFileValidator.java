/*
 * Chooses the validators for a selected file by matching its name against configured regex
 * patterns, then runs them in turn. Holders come from a list or are built from a
 * pattern-to-validators map. Either setter may be used only once. The first holder whose pattern
 * fully matches decides the outcome, so list order, or the map's iteration order, matters when
 * patterns overlap. No match yields errorKeyUnknownFileName, while a matching holder with no
 * validators passes.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.config.DataDeliveryProcessingConfigurationHolder;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameFileValidator implements FileValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(NameFileValidator.class);

    public String errorKeyUnknownFileName = "preprocess.validation.name_unsupported";
    private List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders;

    /**
     * Example: with patterns "A.*\.zip" then ".*\.zip", the name "Abc.zip" uses only the first
     * holder's validators. The name "x.txt" matches neither and returns errorKeyUnknownFileName.
     */
    @Override
    public String validate(File file) throws IOException, TechErrorException {
        String fileName = file.getName();
        for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders) {
            if (fileName.matches(holder.getFilePattern())) {
                List<FileValidator> validators = holder.getFileValidators();
                LOGGER.debug(
                        "File '{}' matches '{}', running {} validators",
                        file.getName(),
                        holder.getFilePattern(),
                        validators == null ? 0 : validators.size()
                );

                // A null validator list is treated as empty, so a recognised name with no checks
                // passes with null.
                return runValidators(Optional.ofNullable(validators).orElse(Collections.emptyList()), file);
            }
        }
        LOGGER.debug("No matches for file '{}'", file.getName());
        return errorKeyUnknownFileName;
    }

    /**
     * Returns the first non-null result. Exceptions propagate to the caller, where
     * DefaultFileSelectionPreProcessor turns them into its error key.
     */
    private String runValidators(List<FileValidator> validators, File file) throws IOException, TechErrorException {
        for(FileValidator validator : validators){
            String result = validator.validate(file);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException if holders were already set by either setter.
     */
    public void setDataDeliveryProcessingConfiguration (List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders) {
        checkValidators();
        this.dataDeliveryProcessingConfigurationHolders = dataDeliveryProcessingConfigurationHolders;
    }

    public void setValidatorMap(Map<String, List<FileValidator>> validatorMap) {
        // A null map is ignored before the one-shot check, so it never triggers the "already
        // configured" error.
        if (validatorMap == null) {
            return;
        }

        checkValidators();

        dataDeliveryProcessingConfigurationHolders = new ArrayList<>();

        for(Map.Entry<String, List<FileValidator>> entry: validatorMap.entrySet()) {
            DataDeliveryProcessingConfigurationHolder holder = new DataDeliveryProcessingConfigurationHolder();
            holder.setFilePattern(entry.getKey());
            holder.setFileValidators(entry.getValue());

            // fails early on an invalid file pattern
            Pattern.compile(holder.getFilePattern());

            dataDeliveryProcessingConfigurationHolders.add(holder);
        }
    }

    /**
     * Makes configuration one-shot across both setters.
     */
    private void checkValidators() {
        if (dataDeliveryProcessingConfigurationHolders != null) {
            throw new IllegalArgumentException("validators already configured");
        }
    }

    public void setErrorKeyUnknownFileName(String errorKeyUnknownFileName) {
        this.errorKeyUnknownFileName = errorKeyUnknownFileName;
    }
}

/*
 * Picks validators by the packed file's name and runs them against the unpacked directory.
 * Configuration holders come either as a list or are built from a pattern-to-validators map. They
 * can be set once; a second setter call throws. Holders are tried in order and the first pattern
 * that matches wins, so earlier entries shadow later ones.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.config.DataDeliveryProcessingConfigurationHolder;
import nl.dorvolio.syrira.pvm.service.preprocessor.UnpackedFileValidator;

public class FileValidatorNameBasedDelegator implements UnpackedFileValidator
{
    public String errorKeyUnknownFileName = "preprocess.validation.name_unsupported";
    private List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders;

    /**
     * Uses the packed file's name, not the directory, for matching; String.matches requires a
     * full-name match. A name that matches no pattern returns errorKeyUnknownFileName.
     */
    @Override
    public String validate(File packedFile, File unpackedDir) throws IOException, TechErrorException {
        String fileName = packedFile.getName();
        for (DataDeliveryProcessingConfigurationHolder holder : dataDeliveryProcessingConfigurationHolders) {
            if (fileName.matches(holder.getFilePattern())) {
                List<UnpackedFileValidator> validators = holder.getFileUnpackedValidators();
                return runValidators(validators, packedFile, unpackedDir);
            }
        }
        return errorKeyUnknownFileName;
    }

    /**
     * Exceptions from validators are not caught here and propagate to the caller.
     */
    private String runValidators(List<UnpackedFileValidator> validators, File packedFile, File unpackedDir) throws IOException, TechErrorException {
        for(UnpackedFileValidator validator: validators){
            String result = validator.validate(packedFile, unpackedDir);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    public void setDataDeliveryProcessingConfiguration (List<DataDeliveryProcessingConfigurationHolder> dataDeliveryProcessingConfigurationHolders) {
        checkValidators();
        this.dataDeliveryProcessingConfigurationHolders = dataDeliveryProcessingConfigurationHolders;
    }

    /**
     * The one-shot check runs before the null test, so even a null map throws once holders exist.
     * Patterns are not compiled here; a malformed one fails only when validate calls matches.
     */
    public void setValidatorMap(Map<String, List<UnpackedFileValidator>> validatorMap) {
        checkValidators();

        if (validatorMap == null) {
            return;
        }

        dataDeliveryProcessingConfigurationHolders = new ArrayList<>();

        for(Map.Entry<String, List<UnpackedFileValidator>> entry: validatorMap.entrySet()) {
            DataDeliveryProcessingConfigurationHolder holder = new DataDeliveryProcessingConfigurationHolder();
            holder.setFilePattern(entry.getKey());
            holder.setFileUnpackedValidators(entry.getValue());
            dataDeliveryProcessingConfigurationHolders.add(holder);
        }
    }

    /**
     * Guards both setters so configuration is applied only once, whichever setter comes first.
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

/*
 * Checks only the password argument; the keystore path is not used. If the password equals the
 * placeholder $PROMPT_FOR_P12_PASSWORD, ignoring case, it builds a description from the injected
 * code, message and fatal flag and stores it for getValidationError. Any other password yields
 * null.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports a validation error when the keystore password in the properties file
 * is still the placeholder that asks for the p12 password.
 */
public class PasswordKeystoreValidatorImpl implements CertificateValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordKeystoreValidatorImpl.class);

    private int codePlaceholder;
    private String errorMessagePlaceholder;
    private boolean fatalPlaceholder;

    private ValidationDescription validationError = null;


    @Override
    public ValidationDescription validate(String keystorePath, String password) {
        if(password == null){
            // A null password is treated as a caller error, not as a validation result, so no
            // description is produced.
            throw new IllegalArgumentException("Password is null");
        }
        // Case-insensitive, so "$prompt_for_p12_password" also matches.
        if (password.equalsIgnoreCase("$PROMPT_FOR_P12_PASSWORD")) {
            LOGGER.info("Found placeholder for password in user properties");
            validationError = createValidationDescription(codePlaceholder, errorMessagePlaceholder, fatalPlaceholder);
            return validationError;
        } else {
            return null;
        }
    }

    @Override
    public ValidationDescription getValidationError() {
        return validationError;
    }

    private ValidationDescription createValidationDescription(int code, String errorMsg, boolean fatal) {
        // The unused text fields and the URL are filled with empty strings.
        return new ValidationDescription(code, "", errorMsg, "", "", fatal, "");
    }

    public void setCodePlaceholder(int codePlaceholder) {
        this.codePlaceholder = codePlaceholder;
    }

    public void setErrorMessagePlaceholder(String errorMessagePlaceholder) {
        this.errorMessagePlaceholder = errorMessagePlaceholder;
    }

    public void setFatalPlaceholder(boolean fatalPlaceholder) {
        this.fatalPlaceholder = fatalPlaceholder;
    }


}

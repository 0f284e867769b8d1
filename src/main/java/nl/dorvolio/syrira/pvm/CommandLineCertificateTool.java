/*
 * Runs as one step in a chain of pre-execution processes and turns a user-edited properties file
 * into a certificate request. execute runs the after process first, then this tool, then the next
 * process, and lets a fatal result from either neighbour replace its own. The tool reads
 * new_certificate.properties. When the file has no user input, a sample is written; otherwise the
 * fields are checked against the certificate service's models. If all pass, a key pair is
 * generated and the certificate is requested, and success or the failure cause is written back
 * into the file.
 */
package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyPair;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.client.ClientErrorException;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.dorvolio.syrira.pvm.service.certificate.Model;
import nl.dorvolio.syrira.pvm.service.certificate.ModelType;
import nl.dorvolio.syrira.pvm.service.validator.TextValidator;
import nl.dorvolio.syrira.pvm.service.validator.TextValidatorException;
import nl.syrira.core.certificate.CertificateParameterProperties;
import nl.syrira.core.certificate.CertificateParameters;
import nl.syrira.core.certificate.CertificateType;
import nl.syrira.core.certificate.casigned.PendingRequestProgress;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PreExecution for creating a certificate from a properties file on the command line.
 * This is aimed at end-users, providing a platform-independent way to trigger enrollment
 * for a certificate.
 */
public class CommandLineCertificateTool implements PreExecutionProcess, PendingRequestProgress {

  public static final String SELF_SIGNED_PROPERTY_KEY = "selfsigned";
  private static final Logger LOGGER = LoggerFactory.getLogger(CommandLineCertificateTool.class);
  private CertificateService certificateService;
  private PropertiesUtil propertiesUtil;
  private ITranslator translator;
  private PVMRunnerContextConfigurer contextConfigurer;
  /**
   * Process run after this tool by execute; may be null.
   */
  private PreExecutionProcess next;
  /**
   * Run before this tool by execute, as the predecessor; may be null.
   */
  private PreExecutionProcess after;

  /**
   * Fallback directory for the input file, used when the app data directory is missing, not a
   * directory or not writable.
   */
  private String defaultDirectoryToProbe = System.getProperty("user.home", ".");
  /**
   * Maps each fixed model type to its key in the properties file; EnumMap iterates in ModelType
   * declaration order, so sample keys and validation messages follow that order.
   */
  private final Map<ModelType, String> typeToProperty = new EnumMap<>(ModelType.class);

  public CommandLineCertificateTool() {
    typeToProperty.put(ModelType.NAME, "name");
    typeToProperty.put(ModelType.DEPARTMENT, "department");
    typeToProperty.put(ModelType.ADDRESS, "address");
    typeToProperty.put(ModelType.ZIPCODE, "postalcode");
    typeToProperty.put(ModelType.CITY, "city");
    typeToProperty.put(ModelType.EMAIL_ADDRESS, "email");
    typeToProperty.put(ModelType.ACTIVATION_CODE, "activationcode");
  }

  @Override
  public ProcessResult execute() {
    // The predecessor runs before this tool, so its side effects happen even if this tool then
    // fails.
    ProcessResult predecessor = null;
    if (after != null) {
      predecessor = after.execute();
    }
    ProcessResult result = new ProcessResult();
    result.setTitle("Certificate creation tool");
    try {
      // True means the file was touched (sample written, success or failure stored), so the result
      // is marked fatal with a configuration error code and a message pointing the user at the
      // file.
      if (executeWithBooleanResult()) {
        result.setReturnCode(AppExitCode.EXIT_CODE_CONFIGURATION_ERROR.value());
        result.setFatal(true);
        result.setMessage(optionalText("CommandLineCertificateTool.updateInFile", "Check new_certificate.properties in APPDATA"));
      } else {
        // A false return means there is no input file, so this step reports nothing and the chain
        // continues.
        result = null; // continue further
      }
    } catch (Exception e) {
      // An exception leaves a non-fatal result that carries only the exception message.
      LOGGER.info("Generating the certificate failed.", e);
      result.setMessage(e.getMessage());
    }
    ProcessResult successor = null;
    if (next != null) {
      successor = next.execute();
    }
    // Fatal results override this tool's own: the predecessor's first, then the successor's, so a
    // fatal successor wins when both are fatal.
    if (predecessor != null && predecessor.isFatal()) {
      result = predecessor;
    }
    if (successor != null && successor.isFatal()) {
      result = successor;
    }
    return result;
  }

  public boolean executeWithBooleanResult() throws ClientErrorException, IOException {
    try {
      CertificateParameterProperties properties = createProperties();
      // An input with no user values is replaced by a sample to fill in; returning true makes
      // execute report it as fatal.
      if (properties.readUserInput().size() == 0) {
        storeSample();
        return true;
      }
      // validate
      String cause = validateInput(properties);
      // An empty cause means every validator passed; validateInput has also set the certificate
      // type by this point.
      if (StringUtils.isBlank(cause)) {
        KeyPair keypair = certificateService.generateKeyPair();
        // Registers this tool so notify logs the CSR send and the download progress.
        certificateService.addListener(this);
        try {
          certificateService.generateAndConfigureCertificate(properties.createParametersObject(), keypair, properties.getPassword());
          properties.storeSuccess();
          // Reloads application properties so the new certificate configuration is picked up;
          // skipped when no configurer is set.
          if (contextConfigurer != null) {
            contextConfigurer.reInitializeProperties();
          }
          return true;
        } catch (ClientErrorException tee) {
          String key = tee.getMessage();
          // A message wrapped in brackets is a translation key, for example "[cert.denied]"
          // becomes "cert.denied"; the length check keeps "[]" as it is.
          if (StringUtils.isNoneBlank(key) && key.startsWith("[") && key.endsWith("]") && key.length() > 2) {
            key = key.substring(1, key.length() - 1);
          }
          // Uses the translation of the key when one exists, otherwise the raw exception message.
          cause = this.optionalText(key, tee.getMessage());
        }
      }
      // Validation errors or the client error are written back into the file for the user.
      properties.storeFailure(cause);
      return true; // we did something
    } catch (FileNotFoundException e) {
      return false;
    }
  }

  /**
   * The anonymous subclass delegates its two hooks back to this tool, so the input file location
   * and route-specific fields follow this tool's configuration.
   */
  private CertificateParameterProperties createProperties() {
    return new CertificateParameterProperties() {

      @Override
      protected void addRouteSpecificFields(CertificateParameters parameters, Properties properties) {
        CommandLineCertificateTool.this.addRouteSpecificFields(parameters, properties);
      }

      @Override
      protected File canonicalInputFile() {
        return CommandLineCertificateTool.this.canonicalInputFile();
      }
    };
  }

  /**
   * Builds a fill-in template with placeholder text for each mapped field and each route-specific
   * model, a generated password, country NL and a selfsigned flag matching the service's current
   * type. It then writes the template to the input file.
   */
  private void storeSample() {
    Properties properties = new Properties();
    for (ModelType t : typeToProperty.keySet()) {
      properties.setProperty(typeToProperty.get(t), sampleValue(t));
    }
    properties.setProperty("password", certificateService.generatePassword());
    properties.setProperty("country", "NL");
    for (Model model : certificateService.getModels()) {
      if (model.getType() == ModelType.ROUTE_SPECIFIC) {
        String key = CertificateParameterProperties.toPropertyKey(model.getFieldName());
        properties.setProperty(key, optionalText(model.getPlaceholder(), ""));
      }
    }
    properties.setProperty(SELF_SIGNED_PROPERTY_KEY, String.valueOf(certificateService.getCertificateType() == CertificateType.SELFSIGNED));
    CertificateParameterProperties.storeSample(canonicalInputFile(), properties);
  }

  /**
   * Takes the placeholder of the first model of the given type and passes it as a translation key
   * with an empty default, so the result is empty when there is no model or no translation.
   */
  private String sampleValue(ModelType type) {
    List<Model> models = certificateService.getModels();
    Model model = findModelByType(models, type);
    String placeholderKey = null;
    if (model != null) {
      placeholderKey = model.getPlaceholder();
    }
    return optionalText(placeholderKey, "");
  }

  /**
   * Returns defaultText unless a translator is set and either knows the key or the default is
   * null. With a null default the translator is always asked; without a translator the result is
   * the default itself.
   */
  private String optionalText(String key, String defaultText) {
    String value = defaultText;
    if (translator != null && (translator.isTranslationAvailable(key) || value == null)) {
      value = translator.getText(key);
    }
    return value;
  }

  /**
   * Joins all errors with ", ": fixed fields are read by their mapped key, the password via
   * getPassword and route-specific fields via their own model. It also sets the service's
   * certificate type from the selfsigned property, even when errors are found. When that property
   * is absent the current type is kept, e.g. a SELFSIGNED service gets the default "true" and
   * stays SELFSIGNED.
   */
  private String validateInput(CertificateParameterProperties properties) {
    StringBuilder message = new StringBuilder();
    for (ModelType t : typeToProperty.keySet()) {
      appendNotNull(message, validate(typeToProperty.get(t), t, properties));
    }
    appendNotNull(message, validate(properties.getPassword(), ModelType.PASSWORD));
    // route specific values are validated against their own model
    for (Model model : certificateService.getModels()) {
      if (model.getType() != ModelType.ROUTE_SPECIFIC) {
        continue;
      }
      String key = CertificateParameterProperties.toPropertyKey(model.getFieldName());
      appendNotNull(message, validate(properties.getProperty(key), model));
    }
    if (Boolean.parseBoolean(properties.getProperty(SELF_SIGNED_PROPERTY_KEY, String.valueOf(certificateService.getCertificateType()==CertificateType.SELFSIGNED)))) {
      certificateService.setCertificateType(CertificateType.SELFSIGNED);
    } else {
      certificateService.setCertificateType(CertificateType.CASIGNED);
    }
    return message.toString();
  }

  /**
   * Blank errors are skipped; the error text is used as a translation key with no default.
   */
  private StringBuilder appendNotNull(StringBuilder message, String error) {
    if (!StringUtils.isBlank(error)) {
      if (message.length() > 0) {
        message.append(", ");
      }
      message.append(optionalText(error, null));
    }
    return message;
  }

  private String validate(String key, ModelType modelType, CertificateParameterProperties properties) {
    String input = properties.getProperty(key);
    return validate(input, modelType);
  }

  private String validate(String input, ModelType modelType) {
    return validate(input, findModelByType(certificateService.getModels(), modelType));
  }

  /**
   * Runs the model's validators in order and returns the first non-blank error. A validator
   * exception does not stop the loop; the last exception message is returned only if no validator
   * reported an error. A null model yields null, meaning no error.
   */
  private String validate(String input, Model model) {
    String exceptionMessage = null;
    if (model != null) {
      for (TextValidator v : model.getValidators()) {
        try {
          String error = v.validate(input);
          if (StringUtils.isBlank(error)) {
            continue;
          }
          return error;
        } catch (TextValidatorException e) {
          exceptionMessage = e.getMessage();
        } catch (InterruptedException e) {
          exceptionMessage = e.getMessage();
          // Restores the interrupt flag that catching InterruptedException cleared.
          Thread.currentThread().interrupt();
        }
      }
    }
    return exceptionMessage;
  }

  /**
   * Prefers the app data directory when it exists, is a directory and is writable; otherwise uses
   * the probe directory.
   */
  protected File canonicalInputFile() {
    File directory = new File(defaultDirectoryToProbe);
    if (propertiesUtil != null) {
      File appdata = new File(propertiesUtil.getAppDataDir());
      if (appdata.exists() && appdata.isDirectory() && appdata.canWrite()) {
        directory = appdata;
      }
    }
    return new File(directory, "new_certificate.properties");
  }

  /**
   * Returns the first model of the given type, or null when none matches.
   */
  static Model findModelByType(List<Model> models, ModelType type) {
    for (Model model : models) {
      if (model.getType() == type) {
        return model;
      }
    }
    return null;
  }

  /**
   * Copies each route-specific value from the file under its derived key; an absent key passes
   * null.
   */
  private void addRouteSpecificFields(CertificateParameters parameters, Properties properties) {
    for (Model model : certificateService.getModels()) {
      if (model.getType() != ModelType.ROUTE_SPECIFIC) {
        continue;
      }
      parameters.addRouteSpecificValue(model.getFieldName(), properties.getProperty(CertificateParameterProperties.toPropertyKey(model.getFieldName())));
    }
  }

  public void setCertificateService(CertificateService certificateService) {
    this.certificateService = certificateService;
  }

  public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
    this.propertiesUtil = propertiesUtil;
  }

  public void setTranslator(ITranslator translator) {
    this.translator = translator;
  }

  public void setContextConfigurer(PVMRunnerContextConfigurer contextConfigurer) {
    this.contextConfigurer = contextConfigurer;
  }

  public void setDefaultDirectoryToProbe(String defaultDirectoryToProbe) {
    this.defaultDirectoryToProbe = defaultDirectoryToProbe;
  }

  @Override
  public void setNext(PreExecutionProcess process) {
    this.next = process;
  }

  @Override
  public void setAfter(PreExecutionProcess after) {
    this.after = after;
  }

  @Override
  public void notify(int attempts, int current) {
    // A current value of 0 marks the CSR send; higher values count download attempts out of
    // attempts.
    if (current == 0) {
      LOGGER.info("Sending CSR...");
    } else {
      LOGGER.info("Downloading certificate ({}/{})", current, attempts);
    }
  }
}

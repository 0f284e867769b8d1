/*
 * Carries the wizard's state between steps (selected file, pre-processing, validation and sending
 * outcomes, report location) and gives lazy access to persistent application properties. The
 * properties handler is created on first use in the app data directory, with the file chooser
 * directory defaulting to ".". Processing results are recorded in it under the recent prefix, and
 * also under lastSuccess when successful, and then stored.
 */
package nl.dorvolio.syrira.pvm.gui;

import java.io.File;
import java.util.Properties;

import nl.dorvolio.syrira.core.util.PropertyHandler;
import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.core.AppInfo;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardState {

   private static final Logger LOGGER = LoggerFactory.getLogger(WizardState.class);

   private static final String APPLICATION_PROPERTIES = "application.properties";
   private static final String LAST_SUCCESS = "lastSuccess";
   private static final String FILE_CHOOSER_DIR = "file.chooser.dir";
   private static final String RECENT = "recent";

   private File selectedFile;
   private boolean preProcessingSuccess = false;
   private String preProcessingMessageKey = null;
   private int validationResult;
   private int sendingResult = SendingResult.ENTRY_PENDING;
   private String reportLocation;
   private String uploadingMsg = "";
   private AppInfo appInfo;
   private PropertyHandler appProperties = null;

   public WizardState() {
   }

   /**
    * Copies the step fields but not appProperties, so the copy creates and loads its own handler
    * on first property access.
    */
   public WizardState(WizardState toClone) {
      appInfo = toClone.appInfo;
      preProcessingMessageKey = toClone.preProcessingMessageKey;
      preProcessingSuccess = toClone.preProcessingSuccess;
      reportLocation = toClone.reportLocation;
      selectedFile = toClone.selectedFile;
      sendingResult = toClone.sendingResult;
      uploadingMsg = toClone.uploadingMsg;
      validationResult = toClone.validationResult;
   }

   public void storeApplicationProperties() {
      // Requires an existing handler: call loadApplicationProperties or a property accessor first,
      // because this method does not create one.
      appProperties.storeProperties();
   }

   public void loadApplicationProperties() {
      if (appProperties == null) {
         Properties defaultProperties = new Properties();
         defaultProperties.put(FILE_CHOOSER_DIR, ".");

         // Assigned before logging, so logRecentProcessingResult sees a non-null handler and does
         // not call back into this method.
         appProperties = new PropertyHandler(new PropertiesUtil().getAppDataDir(), APPLICATION_PROPERTIES, defaultProperties, "PVM");
         logRecentProcessingResult();
      }
      // Runs on every call, so each call reloads the properties, also after the handler already
      // exists.
      appProperties.loadProperties();
   }

   public String getApplicationProperty(String property) {
      // Lazy creation only; after that the in-memory handler is used without reloading.
      if (appProperties == null) {
         loadApplicationProperties();
      }
      return appProperties.getProperty(property);
   }

   public void setApplicationProperty(String property, String value) {
      if (appProperties == null) {
         loadApplicationProperties();
      }
      appProperties.setProperty(property, value);
   }

   public String getFileChooserDir() {
      return getApplicationProperty(FILE_CHOOSER_DIR);
   }

   public void setFileChooserDir(String dir) {
      setApplicationProperty(FILE_CHOOSER_DIR, dir);
   }

   public String getReportLocation() {
      return reportLocation;
   }

   public File getSelectedFile() {
      return selectedFile;
   }

   public int getSendingResult() {
      return sendingResult;
   }

   public String getUploadingMsg() {
      return uploadingMsg;
   }

   public int getValidationResult() {
      return validationResult;
   }

   public void setReportLocation(String reportLocation) {
      this.reportLocation = reportLocation;
   }

   public void setSelectedFile(File selectedFile) {
      this.selectedFile = selectedFile;
   }

   public void setSendingResult(int sendingResult) {
      this.sendingResult = sendingResult;
   }

   public void setUploadingMsg(String uploadingMsg) {
      this.uploadingMsg = uploadingMsg;
   }

   public void setValidationResult(int validationResult) {
      this.validationResult = validationResult;
   }

   public AppInfo getAppInfo() {
      return appInfo;
   }

   public void setAppInfo(AppInfo appInfo) {
      this.appInfo = appInfo;
   }

   public boolean isPreProcessingSuccess() {
      return preProcessingSuccess;
   }

   public void setPreProcessingSuccess(boolean preProcessingSuccess) {
      this.preProcessingSuccess = preProcessingSuccess;
   }

   public String getPreProcessingMessageKey() {
      return preProcessingMessageKey;
   }

   public void setPreProcessingMessageKey(String preProcessingMessageKey) {
      this.preProcessingMessageKey = preProcessingMessageKey;
   }

   public void setProcessingResultProperties(AppExitCode exitCode, String senderCertificateSummary) {
      // selectedFile must be set, because the snapshot reads its name, parent and length.
      ProcessingResultProperties properties = new ProcessingResultProperties(exitCode, selectedFile, senderCertificateSummary);

      // Ensures a handler exists and reloads it before the result is written and stored.
      loadApplicationProperties();
      properties.addToHandler(appProperties, RECENT);
      // The recent entry is written on every run, while lastSuccess changes only on success, so it
      // keeps the last successful run through later failures.
      if (properties.isSuccess()) {
         properties.addToHandler(appProperties, LAST_SUCCESS);
      }
      storeApplicationProperties();
   }

   public void logRecentProcessingResult() {
      if ( appProperties == null ) {
         loadApplicationProperties();
      }
      ProcessingResultProperties recent = new ProcessingResultProperties(appProperties, RECENT);
      // The last successful run is logged only when the most recent one was not a success, which
      // includes the case where no recent result exists.
      if (!recent.isSuccess()) {
         LOGGER.info("last success: " + new ProcessingResultProperties(appProperties, LAST_SUCCESS));
      }
      LOGGER.info("most recent result: " + recent);
   }
}

/*
 * Snapshot of one processing run (timestamp, exit code, user, file name, folder, size and
 * certificate summary), kept as strings so it can be written into a PropertyHandler and read back
 * from it under a key prefix. Each field maps to the key prefix.name; for example, prefix recent
 * gives recent.exitcode.
 */
package nl.dorvolio.syrira.pvm.gui;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import nl.dorvolio.syrira.core.util.PropertyHandler;
import nl.dorvolio.syrira.pvm.AppExitCode;

class ProcessingResultProperties {
   private final String timestamp;
   private final String exitcode;
   private final String user;
   private final String filename;
   private final String path;
   private final String size;
   private final String certificateSummary;

   private static final String TIMESTAMP = "timestamp";
   private static final String EXITCODE = "exitcode";
   private static final String USER = "user";
   private static final String FILENAME = "filename";
   private static final String PATH = "path";
   private static final String SIZE = "size";
   private static final String CERT = "cert";

   /**
    * file must be non-null; getParent gives null for a bare file name, and that field is then not
    * stored.
    */
   public ProcessingResultProperties(AppExitCode exitCode, File file, String certificateSummary) {
      timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
      // A null exit code leaves exitcode null, which makes isSuccess false and makes toString
      // report none yet.
      exitcode = exitCode == null ? null : String.valueOf(exitCode.value());
      user = System.getProperty("user.name");
      filename = file.getName();
      path = file.getParent();
      size = String.valueOf(file.length());
      this.certificateSummary = certificateSummary;
   }

   /**
    * Reads the same seven keys that addToHandler writes under the same prefix.
    */
   public ProcessingResultProperties(PropertyHandler properties, String prefix) {
      timestamp = getProperty(TIMESTAMP, properties, prefix);
      exitcode = getProperty(EXITCODE, properties, prefix);
      user = getProperty(USER, properties, prefix);
      filename = getProperty(FILENAME, properties, prefix);
      path = getProperty(PATH, properties, prefix);
      size = getProperty(SIZE, properties, prefix);
      certificateSummary = getProperty(CERT, properties, prefix);
   }

   private String getProperty(String key, PropertyHandler properties, String prefix) {
      return properties.getProperty(prefix + "." + key);
   }

   public void addToHandler(PropertyHandler propertyHandler, String prefix) {
      setApplicationProperty(propertyHandler, prefix, TIMESTAMP, timestamp);
      setApplicationProperty(propertyHandler, prefix, EXITCODE, exitcode);
      setApplicationProperty(propertyHandler, prefix, USER, user);
      setApplicationProperty(propertyHandler, prefix, FILENAME, filename);
      setApplicationProperty(propertyHandler, prefix, PATH, path);
      setApplicationProperty(propertyHandler, prefix, SIZE, size);
      setApplicationProperty(propertyHandler, prefix, CERT, certificateSummary);
   }

   private void setApplicationProperty(PropertyHandler propertyHandler, String prefix, String key, String value) {
      // Null values are skipped, so an earlier value under that key stays in the handler.
      if (value != null) {
         propertyHandler.setProperty(prefix + "." + key, value);
      }
   }

   public boolean isSuccess() {
      // Compared as strings because both sides are held as text; a null exitcode compares unequal.
      return String.valueOf(AppExitCode.EXIT_CODE_SUCCESS.value()).equals(exitcode);
   }

   public String getExitcode() {
      return exitcode;
   }

   @Override
   public String toString() {
      return exitcode == null ?
         "none yet" :
         "timestamp='" + timestamp + "', exitcode='" + exitcode + "', filename='" + filename + "', path='" + path
            + "', size='" + size + "', user='" + user + "'" + certificateSummary;
   }
}

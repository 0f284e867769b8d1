/*
 * Builds an input XML document record by record through chained calls, then writes it once to a
 * dated file. Each add method writes into the current record and opens one implicitly when none is
 * open, while addRecord closes or starts records explicitly. asFile refuses to write until at
 * least one source value exists. It then picks a free file name in the configured or default
 * directory and streams the header, records and footer as UTF-8. After that the builder is locked:
 * any later call that checks the state throws, and asFile keeps returning the same file.
 */
package nl.dorvolio.syrira.pvm.gdpr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.core.AppInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;

public class PVMInputXMLFile implements PVMInputFile {

   /**
    * Set only after a successful write; non-null means the builder is closed and asFile returns
    * this file as is.
    */
   private File file;
   private List<GDPRRecord> records = new LinkedList<>();
   /**
    * Record that add calls write into; null means the next add opens a new one.
    */
   private GDPRRecord current;
   /**
    * True when current was opened by an add call rather than by addRecord, which makes the next
    * addRecord close it instead of starting a fresh record.
    */
   private boolean implicit = false;
   private String directory = null;
   /**
    * Cleared only by addSourceValue; asFile throws while it is still true, so a document without
    * any source value is never written.
    */
   private boolean incomplete = true;
   private String headerInputType = "GDPR";
   private String elementUnderData = "GDPRRights";
   private final String formatVersion = "1.0";
   private String appName = "unknown";
   private String appVersion = "unknown";
   /**
    * When true, asFile adds one extra fixed triggerDC source value, to the first record only.
    */
   private boolean includeDomainConversionTrigger = true;
   private String headerText = null;
   private String filenamePrefix = "syrira_gdpr";

   public PVMInputXMLFile() {
      // intentionally empty
   }

   /**
    * Expresses explicit intention to start a new record, even if the current one is still empty.
    * All other Add methods are implicitly adding a record if necessary - in most use cases this
    * method is not needed.
    */
   public PVMInputXMLFile addRecord() {
      addRecord(null);
      return this;
   }

   /**
    * @param type can be null
    */
   public PVMInputXMLFile addRecord(String type) {
      checkBuilderStateActive();

      // An implicitly opened record is adopted rather than replaced: it takes the type and is
      // closed, so data added before this call stays in it. Example: addElement(a, x) then
      // addRecord(T) gives one record of type T holding a, and the next add opens a second record.
      if (current != null && implicit) {
         if (type != null) {
            current.type = type;
         }
         current = null;
         return this;
      }

      // Explicit start: a new record is appended even if the current one is still empty, so two
      // addRecord calls in a row produce an empty record.
      current = new GDPRRecord();
      records.add(current);
      implicit = false;
      if (type != null) {
         current.type = type;
      }
      return this;
   }


   /**
    * These will be written as
    * <pre>
    * &lt;element&gt;&lt;![CDATA[ text ]]&gt;&lt;/element&gt;
    * </pre>
    */
   public PVMInputXMLFile addElement(String element, String text) {
      checkBuilderStateActive();

      ensureActiveCurrentRecord();
      // Keyed by element name, so adding the same element twice to a record keeps only the last
      // text.
      current.elements.put(element, text);

      return this;
   }

   public PVMInputXMLFile addSourceValue(String label, String value) {
      checkBuilderStateActive();

      ensureActiveCurrentRecord();
      // The same label twice overwrites the earlier value; this call alone marks the builder as
      // complete enough to write.
      current.sourceValues.put(label, value);
      incomplete = false;

      return this;
   }


   public PVMInputXMLFile addAttribute(String name, String value) {
      checkBuilderStateActive();
      ensureActiveCurrentRecord();

      // Attributes only reach the output when elementUnderData is non-null, because they are
      // written on that wrapper element.
      current.attributes.put(name, value);

      return this;
   }

   public PVMInputXMLFile disableDomainConversionTrigger() {
      includeDomainConversionTrigger = false;
      return this;
   }

   public PVMInputXMLFile includeDomainConversionTrigger() {
      this.includeDomainConversionTrigger = true;
      return this;
   }

   public PVMInputXMLFile includeHeaderText(String text) {
      this.headerText = text;
      return this;
   }

   private void ensureActiveCurrentRecord() {
      // addRecord clears implicit, so the flag is set afterwards to mark the new record as
      // implicitly opened.
      if (current == null) {
         addRecord();
         implicit = true;
      }
   }

   public PVMInputXMLFile setDirectory(String directory) {
      checkBuilderStateActive();
      this.directory = directory;
      return this;
   }

   public PVMInputXMLFile setHeaderInputType(String headerInputType) {
      this.headerInputType = headerInputType;
      return this;
   }

   public PVMInputXMLFile setElementUnderData(String elementUnderData) {
      this.elementUnderData = elementUnderData;
      return this;
   }

   public PVMInputXMLFile textUnderData(String text) {
      checkBuilderStateActive();
      ensureActiveCurrentRecord();

      // Replaces any earlier text of this record.
      current.text = text;
      return this;
   }

   private static class GDPRRecord {
      String type = null;
      Map<String, String> sourceValues = new HashMap<>();
      /**
       * At most one extra attribute per label, held as name and value.
       */
      Map<String, Pair<String, String>> sourceValueAttributes = new HashMap<>();
      Map<String, String> attributes = new HashMap<>();
      Map<String, String> elements = new HashMap<>();
      String text = null;

      /**
       * Returns the extra attribute with a leading space, or an empty string, for splicing in
       * before the label attribute; only the value is escaped, the name is written as given.
       */
      private String optionalSourceValueAttributeString(String label) {
         if (sourceValueAttributes.containsKey(label)) {
            Pair<String, String> pair = sourceValueAttributes.get(label);
            return " " + pair.getLeft() + "=\"" + StringEscapeUtils.escapeXml10(pair.getRight()) + "\"";
         }
         return "";
      }
   }

   protected String getRequestFileDirectory() {
      // Without a configured directory the order is: the Desktop folder under the user's home if
      // present, else the home itself, else the working directory.
      if (directory == null) {
         File home = new File(System.getProperty("user.home"));
         if (home.exists() && home.isDirectory()) {
            File desktop = new File(home, "Desktop");
            if (desktop.exists() && desktop.isDirectory()) {
               return desktop.getPath();
            } else {
               return System.getProperty("user.home");
            }

         } else {
            // Worst case fallback:
            return ".";
         }
      } else {
         // Configured by client: should exist (not checked right now)
         return directory;
      }
   }

   public PVMInputXMLFile addSourceValue(String label, String value, String attribute, String attributeValue) {
      addSourceValue(label, value);
      // current is non-null here because addSourceValue has just ensured an active record; a later
      // call for the same label replaces the pair.
      current.sourceValueAttributes.put(label, Pair.of(attribute, attributeValue));
      return this;
   }

   private void checkBuilderStateActive() {
      // Called by the mutating builder methods; once asFile has succeeded, these throw instead of
      // changing a document already on disk.
      if (file != null) {
         throw new IllegalStateException("File " + file + " already written, cannot change contents");
      }
   }

   /**
    * Example: prefix "syrira_gdpr" with count 2 gives syrira_gdpr_yyyyMMdd_2.xml. A null count
    * leaves out the suffix.
    */
   protected File suggestFile(String directory, String prefix, String date, Integer count) {
      return new File(directory, prefix + "_" + date + (count == null ? "" : "_" + count) + ".xml");
   }

   @Override
   public File asFile() {
      if (file != null) {
         return file;
      }
      // Checked before any file is created, so a failed check leaves nothing on disk.
      if (incomplete) {
         throw new IllegalStateException("Incomplete: must have at least one pseudonym input");
      }
      final String now = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
      // A local until the file is written, so a call that fails leaves the builder open.
      File file = suggestFile(getRequestFileDirectory(), filenamePrefix, now, null);
      // Tries the plain name first, then suffixes 2 up to 199; the loop stops at count 200, so at
      // most 199 names are checked, each built with a fresh directory lookup.
      for (int count = 2; file.exists() && count < 200; count++) {
         // file with same date already exists: add date number
         file = suggestFile(getRequestFileDirectory(), filenamePrefix, now, count);
      }
      // Only reached with an existing file when every suffixed name was taken.
      if (file.exists()) {
         throw new RuntimeException("Too many files, cannot find a unique name after trying 200 names like " + file.getPath());
      }

      // Written as UTF-8 to match the encoding declared in the prolog. On an IOException the
      // partly written file stays and the builder stays open, so a retry finds that name taken and
      // moves on to the next suffix.
      try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
         writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
         writer.write("<SyriRa>\n");
         // Header attribute values are escaped. headerText goes into CDATA, where each ]]> is
         // split as ]]]]><![CDATA[> so the section cannot end early; for example a]]>b becomes
         // <![CDATA[a]]]]><![CDATA[>b]]>. A null headerInputType leaves out the inputType
         // attribute.
         writer.write("\t<PVM>\n\t\t<Header version=\"" + formatVersion + "\"" +
                          (headerInputType == null ? "" : " inputType=\"" + StringEscapeUtils.escapeXml10(headerInputType) + "\"") +
                          " timestamp=\"" + now + "\">\n" +
                          "\t\t\t<appInfo" + " version=\"" + StringEscapeUtils.escapeXml10(appVersion) + "\"" + " name=\"" + StringEscapeUtils.escapeXml10(appName) + "\"/>\n" +
                          (headerText == null ? "" : "<![CDATA[" + StringUtils.replace(headerText, "]]>", "]]]]><![CDATA[>") + "]]>\n") +
                          "\t\t</Header>\n");

         // the trigger is only written into the first record
         boolean needSecondOrder = includeDomainConversionTrigger;
         // Records are written in the order they were added.
         for (GDPRRecord record : records) {
            writer.write("\t\t<Record" +
                             (record.type == null ? "" : " type=\"" + StringEscapeUtils.escapeXml10(record.type) + "\"") + ">\n"
            );
            // HashMap iteration order, not the order of the add calls, decides the order of source
            // values, attributes and elements in the output.
            for (Map.Entry<String, String> sourceValue : record.sourceValues.entrySet()) {
               String v = StringEscapeUtils.escapeXml10(sourceValue.getValue());
               // Label and value are escaped, and the optional extra attribute comes before label,
               // e.g. <sourceValue kind="x" label="id">1</sourceValue>.
               writer.write("\t\t\t<sourceValue" + record.optionalSourceValueAttributeString(sourceValue.getKey()) + " label=\"" + StringEscapeUtils.escapeXml10(sourceValue.getKey()) + "\">" + v + "</sourceValue>\n");
            }
            

            // Placed after the first record's own source values, then switched off for the rest.
            if (needSecondOrder) {
               writer.write("\t\t\t<sourceValue label=\"triggerDC\">NV2B                            </sourceValue>\n");
               needSecondOrder = false;
            }
            writer.write("\t\t\t<Data>\n");
            // The element name and the attribute names are written unescaped, so they must already
            // be valid XML names.
            if (elementUnderData != null) {
               writer.write("\t\t\t\t<" + elementUnderData);
               for (Map.Entry<String, String> attribute : record.attributes.entrySet()) {
                  String v = StringEscapeUtils.escapeXml10(attribute.getValue());
                  writer.write(" " + attribute.getKey() + "=\"" + v + "\"");
               }
               writer.write(">");
            }
            if (!record.elements.isEmpty()) {
               for (Map.Entry<String, String> element : record.elements.entrySet()) {
                  // Each element goes on its own line, with its text in CDATA using the same ]]>
                  // splitting as the header text.
                  writer.write("\n\t\t\t\t\t<" + element.getKey() + "><![CDATA[" + StringUtils.replace(element.getValue(), "]]>", "]]]]><![CDATA[>") + "]]></" + element.getKey() + ">");
               }
               writer.write("\n");
            }
            if (record.text != null) {
               // With elements present the text gets its own indented line; without them it sits
               // directly inside the wrapper.
               if (!record.elements.isEmpty()) {
                  writer.write("\t\t\t\t\t");
               }
               writer.write("<![CDATA[" + StringUtils.replace(record.text, "]]>", "]]]]><![CDATA[>") + "]]>");

               if (!record.elements.isEmpty()) {
                  writer.write("\n\t\t\t\t");
               }
            }
            if (elementUnderData != null) {
               writer.write("</" + elementUnderData + ">\n");
            }

            writer.write("\t\t\t</Data>\n" +
                             "\t\t</Record>\n");
         }
         writer.write("\t</PVM>\n" +
                          "</SyriRa>\n");
         // Explicit close before the builder is locked; the close done by try-with-resources
         // afterwards has nothing left to flush.
         writer.close();

         // Protect against reusing the old builder by making it unusable
         records = null;
         current = null;
         directory = null;

         // The file is set last, so the builder is locked only after everything has been written.
         this.file = file;
         return file;

      } catch (IOException e) {
         // caller has no chance to handle because client work is done
         throw new RuntimeException("Woopsie, could not write file...sorry!", e);
      }
   }

   public PVMInputXMLFile setAppInfo(AppInfo appInfo) {
      // appInfo must be non-null; both values end up escaped in the appInfo header element.
      this.appName = appInfo.getAppName();
      this.appVersion = appInfo.getAppVersion();
      return this;
   }

   public PVMInputXMLFile setFilenamePrefix(String prefix) {
      filenamePrefix = prefix;
      return this;
   }
}

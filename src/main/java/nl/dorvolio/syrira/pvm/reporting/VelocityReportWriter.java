/*
 * Builds an HTML report for one input file by merging a Velocity template with a map of values,
 * then writes a shorter header copy of that report. Callers first run createReportFileNames. It
 * sets translator placeholders from the input file's name, folder and dates and from the working
 * dir, and stores the report path and header name in fields. generateDetailedReport and
 * generateReportHeader read those fields, so they depend on that earlier call. Failures inside
 * either generation method reach the caller as TechErrorException.
 */
package nl.dorvolio.syrira.pvm.reporting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.reportgen.ResultingReport;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Takes care of generating the report file containing the report for an xml file.
 *
 */
public class VelocityReportWriter implements ReportWriter, InitializingBean {

    /**
     * SimpleDateFormat pattern used for the date placeholders when the translator has no
     * report.date.format entry.
     */
    private static final String DEFAULT_DATEFORMAT_FOR_FILENAME_PLACEHOLDERS = "yyyy-MM-dd";

    /**
     * The template must emit these markers, each on its own line, around the part that the header
     * copy leaves out.
     */
    private static final String START_VALIDATION_DETAILS = "START_VALIDATION_DETAILS";
    private static final String END_VALIDATION_DETAILS = "END_VALIDATION_DETAILS";

    private static final Logger LOGGER = LoggerFactory.getLogger(VelocityReportWriter.class);

    /**
     * Used both as a filesystem path for the readability check and as the resource name handed to
     * Velocity.
     */
    private String templateFile;

    private Properties velocityProperties = new Properties();

    private WorkingDirService workingDirService;

    private List<ReportContributor> contributors;

    private Translator translator;

    /**
     * Translation key whose text, when available, replaces the default report path.
     */
    private String reportFilePathKey = "report.file.path";

    private String reportHeaderFileNameKey = "report.header.file.name";

    /**
     * Stays null until createReportFileNames runs; generateDetailedReport builds the output file
     * from it.
     */
    private String reportFilePath = null;

    private String reportHeaderFileName = null;

    @Override
    public ResultingReport generate(ReportContributor result, File inputFile) throws TechErrorException {
        // Returns null rather than throwing, so the caller gets no ResultingReport when the
        // template is unreadable.
        if (templateMissing()) {
            LOGGER.info("Skipping report for template: {} (not found).", templateFile);
            return null;
        }

        File reportFile = generateDetailedReport(result, inputFile);
        // Must come after the detailed report, because the header is copied from the file that was
        // just written.
        File reportHeaderFile = generateReportHeader(reportFile);

        return new ResultingReport(reportFile, reportHeaderFile);
    }

    /**
     * True when the template path is absent or unreadable on disk.
     */
    private boolean templateMissing() {
        File templateFileHandle = new File(templateFile);
        return !templateFileHandle.canRead();
    }

    @Override
    public File generateDetailedReport(ReportContributor result, File inputFile) throws TechErrorException {
        // Repeated here because this public method can also be called on its own, without
        // generate.
        if (templateMissing()) {
            LOGGER.info("Skipping report for template: {} (not found).", templateFile);
            return null;
        }

        try {
            LOGGER.info("Started generating report file.");

            Map<String, Object> contributions = new HashMap<String, Object>();

            // add basic context of the inputfile
            contributions.put("inputFileName", inputFile.getName());
            // Absolute path of the folder that holds the input file.
            contributions.put("inputFilePath", inputFile.getAbsoluteFile().getParent());
            // Throws IOException if the input file is missing; the outer catch wraps it.
            BasicFileAttributes basicFileAttributes = Files.readAttributes(inputFile.toPath(), BasicFileAttributes.class);
            contributions.put("inputFileDate", new Date(basicFileAttributes.lastModifiedTime().toMillis()));
            contributions.put("inputFileSize", basicFileAttributes.size());

            // add translator
            contributions.put("translator", this.translator);
            // The class object is put rather than an instance, so templates can call its static
            // escape methods.
            contributions.put("stringEscapeUtils", StringEscapeUtils.class);

            // add validationResultContributions
            if (result != null) {
                // The result adds its own entries and returns the key under which it stored its
                // main value.
                String resultKey = result.addContribution(contributions);
                if (resultKey != null && (contributions.get(resultKey)) instanceof Map) {
                    //unfold map of validation result to contributions
                    //the unchecked cast is Ok since the cast from Object to Map above is checked
                    @SuppressWarnings("unchecked")
                    Map<String, Object> validationIssues =
                        Collections.checkedMap((Map<String, Object>) contributions.get(resultKey), String.class, Object.class);
                    // Copies the nested entries to the top level so the template can refer to them
                    // by their own names; a top-level key with the same name is overwritten.
                    contributions.putAll(validationIssues);
                }
            }

            // Contributors run after the result, so if they use the same key, their value replaces
            // the result's.
            if (contributors != null) {
                for (ReportContributor contrib : contributors) {
                    contrib.addContribution(contributions);
                }
            }
            // A new engine is built for each report and configured from velocityProperties, which
            // decide how the template name is resolved.
            VelocityEngine ve = new VelocityEngine();
            ve.init(velocityProperties);
            VelocityContext ctx = new VelocityContext(contributions);

            // If createReportFileNames was not called first, this is null and the File constructor
            // throws; the outer catch wraps that as TechErrorException.
            File reportFile = new File(this.reportFilePath);
            contributions.put("reportFileName", reportFile.getName());
            contributions.put("reportFilePath", reportFile.getPath());

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(reportFile))) {
                // "UTF-8" is the encoding used to read the template.
                ve.mergeTemplate(this.templateFile, "UTF-8", ctx, writer);
                // flush and cleanup
                writer.flush();
            } catch (ResourceNotFoundException rnfe) {
                // Template lookup and syntax errors are logged and then, like other failures,
                // reach the outer catch.
                LOGGER.error("{} Cannot find template {}", rnfe, this.templateFile);
                throw rnfe;
            } catch (ParseErrorException pee) {
                LOGGER.error("{} Syntax error in template {}", pee, this.templateFile);
                throw pee;
            }

            LOGGER.info("Finished generating report file.");

            return reportFile;
        } catch (Exception e) {
            // Wraps every failure, including the rethrown Velocity exceptions, and keeps the
            // original message.
            throw new TechErrorException(e.getMessage(), e);
        }

    }

    public File generateReportHeader(File reportFile) throws TechErrorException {

        try {
            LOGGER.info("Started generating report header file.");

            // The header goes into the working dir under reportHeaderFileName, not next to the
            // report.
            File reportHeaderFile = new File(workingDirService.getWorkingDir(), this.reportHeaderFileName);

            writeStrippedFile(reportFile, reportHeaderFile,
                    START_VALIDATION_DETAILS, END_VALIDATION_DETAILS);

            LOGGER.info("Finished generating report header file.");

            return reportHeaderFile;
        } catch (Exception e) {
            throw new TechErrorException(e.getMessage(), e);
        }
    }


    /**
     * Copies fullFile line by line and drops each block from a start-tag line through the next
     * end-tag line, including both tag lines. For example, lines A, START, B, END, C give A and C.
     * Output lines always end with "\n".
     */
    public static void writeStrippedFile(File fullFile, File strippedFile, String startSkippingTag, String endSkippingTag)
        throws IOException {
        try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(strippedFile));
                BufferedReader reader = new BufferedReader(new FileReader(fullFile))) {
            String line = reader.readLine();
            while (line != null) {
                // A line is treated as a tag if it contains the tag anywhere, so any other text on
                // that line is dropped too.
                while (line != null && !line.contains(startSkippingTag)) {
                    osw.write(line + "\n");
                    line = reader.readLine();
                }
                // skip lines
                line = reader.readLine();
                // If no end tag follows a start tag, every remaining line is dropped.
                while (line != null && !line.contains(endSkippingTag)) {
                    line = reader.readLine();
                }
                // skip the end tag line as well
                line = reader.readLine();
            }
            osw.flush();
        }
    }

    /**
     * With no translation for the key, /data/in/order.xml gives /data/in/Rap_order.html. A name
     * without a dot is kept whole, so README gives Rap_README.html.
     */
    protected String makeOutputFileName(File inputFile) {
        if (translator != null && translator.isTranslationAvailable(reportFilePathKey)) {
            return translator.getText(reportFilePathKey);
        }

        return inputFile.getAbsoluteFile().getParent()
                    .concat("/Rap_" + StringUtils.substringBeforeLast(inputFile.getName(), "."))
                    .concat(".html");
    }

    protected String makeHeaderFileName(File inputFile) {
        if (translator != null && translator.isTranslationAvailable(reportHeaderFileNameKey)) {
            return translator.getText(reportHeaderFileNameKey);
        }

        // For example, order.xml gives order_header.html.
        return StringUtils.substringBeforeLast(inputFile.getName(), ".").concat("_header.html");
    }

    @Override
    public void createReportFileNames(File inputFile) throws TechErrorException {
        // The placeholders are set before getText is called for either name.
        this.createPlaceholders(inputFile);
        this.reportFilePath = makeOutputFileName(inputFile);
        this.reportHeaderFileName = makeHeaderFileName(inputFile);

        File reportFile = new File(reportFilePath);
        // If the location is not accessible, the report keeps its file name but moves to the
        // user's home directory.
        if (!this.isAccessibleLocation(reportFile)) {
            // report location has become inaccessible: report to user.home instead
            reportFilePath = new File(System.getProperty("user.home"), reportFile.getName()).getAbsolutePath();
        }
    }

    /**
     * Checks if a location on the filesystem is accessible (by creating a new file then removing it).
     * Note: a file existing at this location will be seen as accessible too.
     */
    private boolean isAccessibleLocation(File f) {
        // Checked before the try, so the cleanup below never deletes a file that was already there.
        if (f.exists()) {
            return true;
        }
        try {
            // Returns false if the file appeared between the exists check and this call, and true
            // if the probe file was created.
            return f.createNewFile();
        } catch (Exception e) {
            LOGGER.warn("File location for report {} is inaccessible. reporting to user.home instead.", f.getAbsolutePath());
            return false; // inaccessible
        } finally {
            // cleanup
            if (f.exists() && !f.delete()) {
                // The probe file is removed again so the check leaves no empty report behind; a
                // failed delete only logs a warning.
                LOGGER.warn("File location for report {} already exists and could not be deleted.", f.getAbsolutePath());
            }
        }

    }

    private void createPlaceholders(File inputFile) throws TechErrorException {
        setFileNamePlaceholders(inputFile);

        // For example, /data/in/order.xml gives "/data/in/".
        String pathWithTrailingSlash = inputFile.getAbsoluteFile().getParent() + "/";
        translator.setPlaceholderValue("input.file.path", pathWithTrailingSlash);

        translator.setPlaceholderValue("working.dir.path",
                workingDirService.getWorkingDir().getAbsolutePath() + "/");

        setDateRelatedFilePlaceholders(inputFile);
    }

    /**
     * An invalid report.date.format pattern makes SimpleDateFormat throw, which is turned into an
     * unchecked ConfigurationPropertyException.
     */
    private void setDateRelatedFilePlaceholders(File file) {
        try {
            SimpleDateFormat dateFormat = getDateFormatForFileNamePlaceholders();

            translator.setPlaceholderValue("input.file.date", dateFormat.format(file.lastModified()));
            translator.setPlaceholderValue("date.today", dateFormat.format(new Date()));
        } catch (Exception e) {
            String msg = "";
            // The message depends on whether the text returned for report.date.format contains the
            // key name itself.
            if (translator.getText("report.date.format").contains("report.date.format")) {
                msg = "Could not parse date. Please set the report.date.format key to the "
                    + "correct value in the translation.properties file.";

            } else {
                msg = "Could not parse date. Please check the value of the report.date.format key as set in the "
                    + "translation.properties file. Its current value is: " + translator.getText("report.date.format");
            }

            throw new ConfigurationPropertyException(msg, e);
        }
    }

    /**
     * Splits at the last dot. For example, report.tar.gz gives name "report.tar" and extension
     * "gz", README gives extension "", and .bashrc gives an empty name.
     */
    private void setFileNamePlaceholders(File file) {
        String filename = file.getName();
        int dotLocation = StringUtils.lastIndexOf(filename, ".");

        String filenameWithoutExtension;
        String fileExtension = "";
        if (dotLocation == -1) {
            filenameWithoutExtension = filename;
        } else {
            filenameWithoutExtension = filename.substring(0, dotLocation);
            if (dotLocation < filename.length()) {
                fileExtension = filename.substring(dotLocation + 1);
            }
        }

        translator.setPlaceholderValue("input.file.name", filenameWithoutExtension);
        translator.setPlaceholderValue("input.file.extension", fileExtension);
    }

    private SimpleDateFormat getDateFormatForFileNamePlaceholders() {
        String dateFormat = DEFAULT_DATEFORMAT_FOR_FILENAME_PLACEHOLDERS;
        if (translator.isTranslationAvailable("report.date.format")) {
            dateFormat = translator.getText("report.date.format");
        }
        return new SimpleDateFormat(dateFormat);
    }

    /**
     * Spring calls this after the setters have run. It fails start-up when any of the three
     * required collaborators is missing; contributors and velocityProperties are optional.
     */
    public void afterPropertiesSet() throws Exception {

        if (workingDirService == null) {
            throw new ConfigurationPropertyException(
                "missing property \"workingDirService\" for " + this.getClass().getSimpleName());
        }

        if (this.templateFile == null) {
            throw new ConfigurationPropertyException(
                "missing property \"templateFile\" for " + this.getClass().getSimpleName());
        }

        if (this.translator == null) {
            throw new ConfigurationPropertyException(
                    "missing property \"translator\" for " + this.getClass().getSimpleName());
        }
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setTemplateFile(String templateFile) {
        this.templateFile = templateFile;
    }

    public void setVelocityProperties(Properties velocityProperties) {
        this.velocityProperties = velocityProperties;
    }

    public void setContributors(List<ReportContributor> contributors) {
        this.contributors = contributors;
    }

    public void setTranslator(Translator translator) {
        this.translator = translator;
    }

    public void setReportFilePathKey(String reportFilePathKey) {
        this.reportFilePathKey = reportFilePathKey;
    }

    public void setReportHeaderFileNameKey(String reportHeaderFileNameKey) {
        this.reportHeaderFileNameKey = reportHeaderFileNameKey;
    }

    public String getReportFilePath() {
        return this.reportFilePath;
    }

    public String getReportHeaderFileName() {
        return this.reportHeaderFileName;
    }

    /**
     * Unchecked, so it can leave createReportFileNames and afterPropertiesSet without a throws
     * clause.
     */
    public static class ConfigurationPropertyException extends RuntimeException {

        ConfigurationPropertyException(String message) {
            super(message);
        }

        ConfigurationPropertyException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}

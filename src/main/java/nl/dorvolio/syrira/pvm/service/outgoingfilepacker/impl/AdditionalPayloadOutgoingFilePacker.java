/*
 * Extends the base packer's payload step so the encrypted payload zip can carry more than the
 * decrypted medical data and optional report. After the base content is written, it can add a
 * meta.properties entry whose charset comes from META-INF/internal.properties. It then adds the
 * files in a configured subdirectory of the working directory, minus excluded names. Configuration
 * arrives through setters, and additionalPayloadDir must be set before packing because it is
 * joined to the working directory.
 */
package nl.dorvolio.syrira.pvm.service.outgoingfilepacker.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdditionalPayloadOutgoingFilePacker extends OutgoingFilePackerImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdditionalPayloadOutgoingFilePacker.class);

    /**
     * Names are compared case-insensitively and are consulted only while excludeFilesExpression is
     * null.
     */
    private List<String> excludeFiles = new LinkedList<String>();
    /**
     * When set, this regular expression must match the whole file name, and excludeFiles is then
     * ignored.
     */
    private String excludeFilesExpression = null;

    /**
     * Resolved relative to the working directory passed into addPayloadToZip.
     */
    private String additionalPayloadDir;

    private boolean includeMetaProperties = false;

    public AdditionalPayloadOutgoingFilePacker() {

    }

    public void setIncludeMetaProperties(boolean includeMetaProperties) {
        this.includeMetaProperties = includeMetaProperties;
    }

    @Override
    protected void addPayloadToZip(File workingDirectory, File reportFile, ZipOutputStream out) throws IOException {

        // Base content goes first, so the decrypted data and report precede meta.properties and
        // the extra files in the archive.
        super.addPayloadToZip(workingDirectory, reportFile, out);

        if (includeMetaProperties) {
            File metaPropertiesFile = createMetaProperties(workingDirectory);
            // Null means no charset is configured or writing failed, and the entry is skipped.
            if (metaPropertiesFile != null) {
                addToZipArchive(out, metaPropertiesFile);
            }
        }

        // Runs whether or not meta.properties was included.
        addFilesFromDir(workingDirectory, out);
    }

    /**
     * Maakt een bestand meta.properties aan.
     *
     * @param workingDirectory
     *
     * @return File object
     */
    private File createMetaProperties(File workingDirectory) {
        File metaProps = null;

        String outputCharSet = readPayloadOutputCharSetProperty();

        if (outputCharSet != null) {

            metaProps = new File(workingDirectory, "meta.properties");

            try {
                // forceDelete throws on failure, which falls into the catch below and yields null.
                if (metaProps.exists()) {
                    FileUtils.forceDelete(metaProps);
                }

                // Writes a single ISO-8859-1 line with no trailing newline, e.g. charset "UTF-8"
                // gives "payloadOutputCharSet=UTF-8".
                try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(metaProps)), StandardCharsets.ISO_8859_1)) {
                    writer.write("payloadOutputCharSet=" + outputCharSet);
                }
            } catch (Exception e) {
                // Any failure degrades to no meta file, so packing continues.
                metaProps = null;
                LOGGER.error("Failed to write meta.properties", e);
            }
        }

        return metaProps;
    }

    private String readPayloadOutputCharSetProperty() {

        // A relative path resolves against the process's current directory, not the packing
        // working directory.
        File propFile = new File("META-INF/internal.properties");
        String charSet = null;

        try (Reader reader = new FileReader(propFile)) {
            Properties props = new Properties();
            props.load(reader);

            if (props.containsKey("pvm.payloadOutputCharSet")) {
                // Surrounding whitespace is trimmed, e.g. " UTF-8 " becomes "UTF-8".
                charSet = props.get("pvm.payloadOutputCharSet").toString().trim();
            }

            // A missing or all-blank value both end as null.
            if (StringUtils.isBlank(charSet)) {
                charSet = null;
            }

        } catch (FileNotFoundException e) {
            // Read errors are only logged, and the method returns null.
            LOGGER.warn("internal properties niet gevonden.", e);
        } catch (IOException e) {
            LOGGER.error("IO Fout bij het lezen van de internal properties", e);
        }

        return charSet;
    }

    /**
     * Voegt de bestanden uit de additional payload directory toe aan de zip, behalve de uitgesloten bestanden.
     *
     * @param workingDirectory
     * @param out
     *
     * @throws IOException
     */

    private void addFilesFromDir(File workingDirectory, ZipOutputStream out) throws IOException {
        File additionalPayloadFilesDir = new File(workingDirectory, additionalPayloadDir);
        FilenameFilter exclusionFilter = new AdditionalPayloadOutgoingFilePacker.FilenameExclusionFilter();
        // listFiles returns null when the directory does not exist or cannot be read.
        File[] extraPayloadFiles = additionalPayloadFilesDir.listFiles(exclusionFilter);

        // A missing directory simply adds nothing.
        if (extraPayloadFiles != null) {
            for (File additionalPayloadFile : extraPayloadFiles) {
                LOGGER.debug("Including file: {} in payload.", additionalPayloadFile);
                // The returned array is {sha1, sha256}, so index 1 is logged as the SHA-256.
                String[] sha = addToZipArchive(out, additionalPayloadFile);
                LOGGER.info("Including file: {} ({} bytes, sha256 {}, sha1 {}) in payload.",
                        additionalPayloadFile, additionalPayloadFile.length(), sha[1], sha[0]);
            }
        }
    }

    /**
     * Non-static, so it reads the enclosing packer's current exclusion settings.
     */
    class FilenameExclusionFilter implements FilenameFilter {

        @Override
        public boolean accept(final File dir, final String candidateFileName) {

            if (excludeFilesExpression != null) {

                // String.matches needs a full match: ".*\\.tmp" excludes "a.tmp", while "tmp" does
                // not.
                if (candidateFileName.matches(excludeFilesExpression)) {
                    LOGGER.info("Excluding file: {} from payload (matches exclusion expression).", candidateFileName);
                    return false;
                }

            } else {

                for (String excludeName : excludeFiles) {
                    if (excludeName.equalsIgnoreCase(candidateFileName)) {
                        LOGGER.info("Excluding file: {} from payload.", candidateFileName);
                        return false;
                    }
                }
            }

            LOGGER.debug("{} passed the Exclusionfilter.", candidateFileName);

            return true;
        }
    }

    public void setExcludeFiles(List<String> excludeFiles) {
        this.excludeFiles = excludeFiles;
    }

    public void setAdditionalPayloadDir(String additionalPayloadDir) {
        this.additionalPayloadDir = additionalPayloadDir;
    }

    public void setExcludeFilesExpression(String excludeFilesExpression) {
        this.excludeFilesExpression = excludeFilesExpression;
    }

}

package nl.welmeno.syrira.pvm;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An output packager that renames files before handing them to a delegate
 * {@link OutgoingFilePacker}.
 *
 * By default any name ending in <i>.zip</i> is renamed to end in <i>_failed.zip</i>.
 *
 */
public class RenamingOutputFilePacker implements OutgoingFilePacker {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenamingOutputFilePacker.class);

    private OutgoingFilePacker delegate;
    private String regex = "\\.zip$";
    private String replacement = "_failed.zip";
    private boolean renameReportFile = false;
    private boolean renameOutput = true;

    /**
     * Delegate after renaming.
     *
     * By default only the output filename is renamed. If the report file
     * (if present) needs to be renamed as well, configure this and a renamed
     * copy of the report will be passed on.
     *
     */
    @Override
    public String pack(File reportFile, String outputFilename) throws TechErrorException {
        // The delegate must be set before pack is called. The report file is handled first, then
        // the output name.
        return delegate.pack(renameFile(reportFile), renameOutput(outputFilename));
    }

    protected String renameOutput(String outputFilename) {
        if (renameOutput) {
            return rename(outputFilename);
        }
        return outputFilename;
    }

    /**
     * The pattern and replacement follow String.replaceFirst rules, so "$" in the replacement
     * refers to groups. With the defaults, "out.zip" becomes "out_failed.zip". A name that does
     * not match comes back unchanged with only a warning.
     */
    protected String rename(String originalOutputFilename) {
        String newName = originalOutputFilename.replaceFirst(regex, replacement);

        if (originalOutputFilename.equals(newName)) {
            LOGGER.warn("Strange, renaming {} to {} didn't do much.", originalOutputFilename, newName);
        } else {
            LOGGER.info("Renamed {} to {}", originalOutputFilename, newName);
        }

        return newName;
    }

    /**
     * Copies rather than moves, so the original stays next to the renamed copy in the same
     * directory. The original is returned when renaming is off, the name is unchanged or the copy
     * fails. A null file stays null.
     */
    protected File renameFile(final File file) {
        if (file==null) {return null;}
        if (renameReportFile) {
            final String filename = file.getName();
            String newName = rename(filename);
            try {
                if(filename.equals(newName)){
                    return file;
                }
                File destFile = new File(file.getParent(), newName);
                LOGGER.debug("Copying {} to {}", file, destFile);
                // false: the copy does not keep the source's last-modified time.
                FileUtils.copyFile(file, destFile, false);
                return destFile;
            }catch(Exception e){
                LOGGER.error("Renaming {} to {} failed {}", filename, newName, e.getMessage(), e);
            }
        } else {
            LOGGER.debug("Not renaming {}", file);
        }
        return file;
    }

    public void setDelegate(OutgoingFilePacker delegate) {
        this.delegate = delegate;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public void setRenameOutput(boolean renameOutput) {
        this.renameOutput = renameOutput;
    }

    public void setRenameReportFile(boolean renameReportFile) {
        this.renameReportFile = renameReportFile;
    }
}

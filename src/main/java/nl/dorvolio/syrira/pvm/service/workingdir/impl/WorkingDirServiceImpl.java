/*
 * Gives each run its own directory, with the prefix run-, inside the configured working directory,
 * and removes it along with directories left by earlier runs. afterPropertiesSet must run before
 * any other method, since it creates that run directory and every other path derives from it.
 * getWorkingDir recreates the run directory on demand, so it can be used again after clean.
 * unpackZipFile empties an unpacked subdirectory and extracts an archive into it, rejecting
 * entries that would land outside it. getUnpackDir returns null until the first unpack.
 */
package nl.dorvolio.syrira.pvm.service.workingdir.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.UnsafeZipfileException;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.InitializingBean;

public class WorkingDirServiceImpl implements WorkingDirService, InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkingDirServiceImpl.class);
    private static final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

    private static final String TEMP_WORKING_DIR = "run-";
    /**
     * Appended to the run directory's path string, giving <run dir>/unpacked.
     */
    public static final String UNPACK_DIR_NAME = "/unpacked";

    private File unpackDir = null;
    /**
     * When null, every other run- directory is removed regardless of age.
     */
    private Integer maxAgeHours;

    private String workingDirectory;
    /**
     * The run directory created in afterPropertiesSet and used by every other method.
     */
    private Path messageWorkingDirectory;

    private Path getMessageWorkingDirectory() {
        return this.messageWorkingDirectory;
    }

    @Override
    public void clean() throws TechErrorException {
        Path messageWorkingDir = getMessageWorkingDirectory();
        // Contents go first because Files.delete fails on a non-empty directory. A failure to
        // remove the directory itself is only logged at debug level.
        cleanRecursive(messageWorkingDir.toFile());
        try {
            Files.delete(messageWorkingDir);
        } catch (IOException e) {
            LOGGER.debug("Could not delete working directory : {}", messageWorkingDir.getFileName());
        }
    }

    @Override
    public void cleanAbandonedWorkingDirs() {
        try {
            // The parent of the run directory is the configured working directory, where the
            // directories of all runs live.
            File base = getWorkingDir().getParentFile();
            if (!base.canWrite()) {
                throw new TechErrorException(base.getAbsolutePath() + " not writable.");
            }
            cleanAbandonedWorkingDirs(base.toPath());
        } catch (TechErrorException e) {
            // Cleanup is best effort: an unwritable base directory or a security error while
            // deleting is logged, and the call returns normally.
            LOGGER.info("Not cleaning previous runs' garbage, due to exception: {}", e.getMessage(), e);
        }
    }

    private void cleanAbandonedWorkingDirs(Path base) throws TechErrorException {
        // Walk through all other "run-" directories in the base dir, and delete them.
        Long cutoff = null;
        if (maxAgeHours != null) {
            // Example: maxAgeHours 24 gives a cutoff 86,400,000 ms before now. A run- directory
            // last modified 30 hours ago is removed; one modified 2 hours ago is kept.
            cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(maxAgeHours);
        }

        // Excludes this instance's own run directory by name, so it is never deleted here.
        IOFileFilter notOurs = FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter(getWorkingDir().getName()));

        Collection<File> dirs = Arrays.asList(base.toFile().listFiles((FileFilter)
                FileFilterUtils.and(
                        notOurs,
                        createWorkingDirFilter(TEMP_WORKING_DIR, cutoff)
                )));

        if (!dirs.isEmpty()) {
            LOGGER.debug("Deleting abandoned working dirs...");
            for (File victim : dirs) {
                // Contents are removed before the directory. A directory that cannot be deleted is
                // logged, and the loop goes on with the next one.
                cleanRecursive(victim);
                try {
                    Files.delete(victim.toPath());
                } catch (IOException e) {
                    LOGGER.warn("Could not delete dir {}: {}", victim.getAbsolutePath(), e.getMessage());
                }
            }
        } else {
            LOGGER.debug("Nothing to clean up.");
        }
    }

    private IOFileFilter createWorkingDirFilter(String prefix, Long cutoff) {
        // ageFileFilter with its default setting accepts files modified at or before the cutoff,
        // so only older directories match.
        return FileFilterUtils.and(FileFilterUtils.directoryFileFilter(),
                new PrefixFileFilter(prefix),
                cutoff == null
                        ? FileFilterUtils.trueFileFilter()
                        : FileFilterUtils.ageFileFilter(cutoff));
    }

    /**
     * Works depth-first: a subdirectory's contents are deleted before the subdirectory itself, and
     * dir itself is left for the caller to delete. Per-file failures are logged and skipped; only
     * a SecurityException aborts the walk.
     */
    private void cleanRecursive(final File dir) throws TechErrorException {
        try {
            File[] tmpFiles = dir.listFiles();
            // listFiles returns null when dir is not a readable directory; in that case nothing is
            // deleted.
            if (tmpFiles != null) {
                for (File file : tmpFiles) {
                    if (file.isDirectory()) {
                        LOGGER.debug("Entering dir {}... ", file);
                        cleanRecursive(file);
                    }
                    try {
                        LOGGER.debug("Deleting {}... ", file);
                        Files.delete(file.toPath());
                    } catch (IOException e) {
                        LOGGER.warn("Can't delete temporary file {}: {}", file, e.getMessage());
                    }
                }
            }
        } catch (SecurityException e) {
            String msg = "Can't remove files! Security exception occurred!";
            throw new TechErrorException(msg, e);
        }
    }

    @Override
    public File getWorkingDir() {
        Path directory = getMessageWorkingDirectory();
        try {
            // Creates missing parents and does nothing if the directory exists, which lets the run
            // directory come back after clean.
            Files.createDirectories(directory);
        } catch (IOException ioe) {
            String message = "Can't create working directory! " + directory;
            LOGGER.error(FATAL_MARKER, message);
            throw new RuntimeException(message);
        }
        return directory.toFile();
    }

    @Override
    public File getUnpackDir() {
        return unpackDir;
    }

    @Override
    public void unpackZipFile(File archive) throws IOException {
        // Must come first: it sets unpackDir and removes files from an earlier unpack so they
        // don't mix with this archive's entries.
        createOrCleanUnpackDir();
        unzipArchive(archive, unpackDir);
    }

    private void unzipArchive(File archive, File outputDir) throws IOException {
        // try-with-resources closes the archive even when an entry is rejected. The rejection
        // stops extraction of the remaining entries, but entries already written stay on disk.
        try (ZipFile zipfile = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, outputDir);
            }
        }
    }

    private void createOrCleanUnpackDir() throws IOException {
        File workingDir = getWorkingDir();
        String unpackPath = workingDir.getPath() + UNPACK_DIR_NAME;
        unpackDir = new File(unpackPath);
        if(!unpackDir.exists() && !unpackDir.mkdirs()){
            throw new IOException("Failed to create unpack dir: "+unpackPath);
        }
        FileUtils.cleanDirectory(unpackDir);
    }

    /**
     * Extracts a single file/directory entry from a zip archive.
     *
     * @param zipfile the <code>ZipFile</code> object from which to extract entry
     * @param entry <code>ZipEntry</code> object to extract from the supplied <code>ZipFile</code> object
     * @param outputDir the directory to extract the entry into
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File outputDir) throws IOException {
        // A quick scan of the name runs first, then a canonical-path comparison. The comparison
        // also catches names the scan lets through, such as an entry named just "..".
        checkZipSlipAttempt(entry);
        File outputFile = resolveEntryFile(entry, outputDir);
        if (entry.isDirectory()) {
            createDir(outputFile);
            return;
        }
        // Archives need not list a directory entry before its files, so the parent directory is
        // created here when it is missing.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        LOGGER.debug("Extracting: {}", entry);

        try (BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(inputStream, outputStream);
        }
    }

    private void checkZipSlipAttempt(ZipEntry entry) throws UnsafeZipfileException {
        // Example: docs/../../etc/x contains "/../" and ..\a starts with "..\", so both are
        // rejected before any path is built.
        if (entry.getName().contains("/../")
                || entry.getName().startsWith("../")
                || entry.getName().contains("\\..\\")
                || entry.getName().startsWith("..\\")) {
            throw new UnsafeZipfileException("Suspicious filename in zipfile: " + entry.getName());
        }
    }

    private File resolveEntryFile(ZipEntry entry, File outputDir) throws IOException {
        Path base = outputDir.getCanonicalFile().toPath();
        File target = new File(outputDir, entry.getName()).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a target in a sibling directory such as
        // unpacked2 does not count as inside unpacked.
        if (!target.toPath().startsWith(base)) {
            throw new UnsafeZipfileException("Suspicious filename in zipfile: " + entry.getName());
        }
        return target;
    }

    private void createDir(File dir) throws IOException {
        LOGGER.debug("Creating dir {}", dir.getName());
        // mkdirs also returns false when the directory already exists (made for an earlier entry).
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Can not create dir " + dir);
        }
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setMaxAgeHours(Integer maxAgeHours) {
        this.maxAgeHours = maxAgeHours;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (!(new File(workingDirectory).exists())) {
            // Also creates any missing parent directories of the configured location.
            Files.createDirectories(Path.of(workingDirectory));
        }
        // createTempDirectory adds a unique part after run-, so instances that share the working
        // directory each get their own run directory.
        messageWorkingDirectory = Files.createTempDirectory(Path.of(workingDirectory), TEMP_WORKING_DIR);
    }
}

package nl.dorvolio.syrira.pvm.service.outgoingfilepacker.impl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.outgoingfilepacker.OutgoingFilePacker;
import nl.dorvolio.syrira.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.syrira.pvm.service.workingdir.encrypt.SessionCipherStreams;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packs an outer zip holding the encrypted payload zip and the pseudonyms file, both under names
 * with the encrypted extension removed.
 */
public class OutgoingFilePackerImpl implements OutgoingFilePacker {

    private static final Logger LOGGER = LoggerFactory.getLogger(OutgoingFilePackerImpl.class);

    public final static String MEDICAL_DATA_FILENAME = "temp.txt";
    public final static String PAYLOAD_FILENAME = "pseudonyms.dat";
    public final static String PSEUDONYMS_FILENAME = "pseudonyms.pvg";

    private WorkingDirService workingDirService;

    public OutgoingFilePackerImpl() {

    }

    /**
     * Add the file to the zip archive.
     *
     * @param zipArchive
     * @param fileToBeAdded
     * @throws IOException
     */
    protected String[] addToZipArchive(final ZipOutputStream zipArchive, final File fileToBeAdded) throws IOException {
        return addToZipArchive(zipArchive, fileToBeAdded, fileToBeAdded.getName());
    }

    /**
     * Add the file to the zip archive.
     *
     * @param zipArchive
     * @param fileToBeAdded
     * @throws IOException
     */
    protected String[] addToZipArchive(final ZipOutputStream zipArchive, final File fileToBeAdded, final String entryName) throws IOException {

        // Add ZIP entry to output stream.
        ZipEntry entry = new ZipEntry(entryName);
        // The entry is left open here; the next putNextEntry or closing the stream ends it.
        zipArchive.putNextEntry(entry);
        // Transfer bytes from the file to the ZIP file
        MessageDigest sha256 = DigestUtils.getSha256Digest();
        MessageDigest sha1 = DigestUtils.getSha1Digest();
        // Both digests see every byte copied and are read only after the copy has finished.
        try (InputStream fis = new DigestInputStream(new DigestInputStream(new FileInputStream(fileToBeAdded), sha256), sha1)) {
            IOUtils.copy(fis, zipArchive);
            // Order is SHA-1 then SHA-256; callers index the result by that order.
            return new String[]{Hex.encodeHexString(sha1.digest()), Hex.encodeHexString(sha256.digest())};
        }
    }

    /**
     * Maak het versleutelde payload zip bestand met de medische data en optioneel het verslag.
     *
     * @param workingDirectory
     * @param reportFile
     * @return
     * @throws IOException
     */
    protected File createEncryptedPayloadZipFile(File workingDirectory, File reportFile) throws IOException {
        String payloadZipfileName = SessionCipherStreams.addEncryptedExtension(PAYLOAD_FILENAME);
        File payloadZipFile = new File(workingDirectory, payloadZipfileName);

        // Layers from the file outwards: Adler32 checksum, buffer, cipher stream for
        // PAYLOAD_FILENAME, zip. The file is complete only once the zip is closed at the end of
        // this block.
        try (ZipOutputStream out = new ZipOutputStream(SessionCipherStreams.cipherEncryptOutputStream(PAYLOAD_FILENAME,
                new BufferedOutputStream(new CheckedOutputStream(new FileOutputStream(payloadZipFile), new Adler32()))))) {

            // Subclasses override this to add more entries to the encrypted payload.
            addPayloadToZip(workingDirectory, reportFile, out);
        }
        return payloadZipFile;
    }

    /**
     * Add the dat file and optional report to the zip archive.
     *
     * @param workingDirectory
     * @param reportFile
     * @param out
     * @throws IOException
     */
    protected void addPayloadToZip(File workingDirectory, File reportFile, ZipOutputStream out) throws IOException {

        // Voeg de data toe (en vervang de versleutelde naam door temp.txt)
        decryptMedicalFileAndAddToZip(workingDirectory, out);

        // Voeg het verslag toe als beschikbaar.
        if (reportFile != null) {
            // The report keeps its own file name as entry name.
            addToZipArchive(out, reportFile);
        }
    }

    /**
     * Decrypt medical data into the payloadZipOutputStream, as temp.txt.
     *
     * @param workingDirectory
     * @param payloadZipOutputStream
     * @throws IOException
     */
    protected void decryptMedicalFileAndAddToZip(File workingDirectory, ZipOutputStream payloadZipOutputStream) throws IOException {
        String medicalDataFileName = SessionCipherStreams.addEncryptedExtension(OutgoingFilePackerImpl.MEDICAL_DATA_FILENAME);
        File medicalFile = new File(workingDirectory, medicalDataFileName);
        // Strips the extension again, so the entry is named MEDICAL_DATA_FILENAME.
        String medicalZipEntryName = SessionCipherStreams.removeEncryptedExtension(medicalFile.getName());

        // Add ZIP entry to output stream.
        payloadZipOutputStream.putNextEntry(new ZipEntry(medicalZipEntryName));
        // Transfer bytes from the file to the ZIP file
        try (FileInputStream fileInputStream = new FileInputStream(medicalFile);
             InputStream inputStream = SessionCipherStreams.cipherDecryptInputStream(OutgoingFilePackerImpl.MEDICAL_DATA_FILENAME, fileInputStream)) {

            // Decryption is chosen by the plain name MEDICAL_DATA_FILENAME, not by the on-disk
            // name that carries the extension.
            IOUtils.copy(inputStream, payloadZipOutputStream);
        }
    }

    /**
     * Maak een zip bestand voor verzending.
     *
     * @param workingDirectory
     * @param pseudonymsDatFile
     * @param pseudonymsPVGFile
     * @throws IOException
     */
    private String createSendingZip(File workingDirectory, File pseudonymsDatFile, File pseudonymsPVGFile, String outputFilename) throws IOException {

        // outputFilename already carries the encrypted extension, added in pack.
        File sendingZipFile = new File(workingDirectory, outputFilename);

        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new CheckedOutputStream(new FileOutputStream(sendingZipFile),
                new Adler32())))) {

            // Add files with the encryption extension removed
            addToZipArchive(out, pseudonymsDatFile, SessionCipherStreams.removeEncryptedExtension(pseudonymsDatFile.getName()));
            addToZipArchive(out, pseudonymsPVGFile, SessionCipherStreams.removeEncryptedExtension(pseudonymsPVGFile.getName()));
        }

        // Canonical path, so callers get an absolute, resolved location.
        return sendingZipFile.getCanonicalPath();
    }

    /**
     * Create the file for sending. This will be a zip file containing the pseudonymsPVGFile and the pseudonymsDatFile.
     *
     * @param reportFile
     * @return The full path of the created file
     * @throws TechErrorException if anything goes wrong
     */
    @Override
    public String pack(final File reportFile, final String outputFilename) throws TechErrorException {

        try {

            File workingDirectory = workingDirService.getWorkingDir();

            // Thrown inside the try, so it is rewrapped by the catch below.
            if (workingDirectory == null) {
                throw new TechErrorException("The working directory service did not provide a working directory");
            }

            // The payload zip must be fully written before the sending zip, which packs it.
            File encryptedPseudonymsDatFile = createEncryptedPayloadZipFile(workingDirectory, reportFile);
            File pseudonymsPVGFile = new File(workingDirectory, SessionCipherStreams.addEncryptedExtension(PSEUDONYMS_FILENAME));

            // Only the name gets the encrypted extension; createSendingZip writes a plain zip
            // without a cipher layer.
            String workdirOutputFileName = SessionCipherStreams.addEncryptedExtension(outputFilename);

            String sendingZip = createSendingZip(workingDirectory, encryptedPseudonymsDatFile, pseudonymsPVGFile, workdirOutputFileName);

            LOGGER.info("Created outgoing file {}", sendingZip);
            return sendingZip;

        } catch (Exception e) {
            // Every failure is rewrapped, so callers see this one message with the cause attached.
            throw new TechErrorException("Technical error while creating zip file for sending.", e);
        }
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }
}

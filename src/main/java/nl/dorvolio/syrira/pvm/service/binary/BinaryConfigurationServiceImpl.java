/*
 * Stores a client configuration and an application status in two binary files and reads them back.
 * Each save writes modified-UTF strings into an in-memory buffer and then writes that buffer to
 * the file in one go. Each read loads the whole file into memory and calls readUTF in the same
 * order, so a read and save pair must keep the same field order. The status is also
 * Base64-encoded. I/O errors are logged, not thrown: reads then return null or a fallback.
 */
package nl.dorvolio.syrira.pvm.service.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.dorvolio.syrira.pvm.core.PvmConfiguration;
import nl.dorvolio.syrira.pvm.util.ApplicationStatus;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryConfigurationServiceImpl implements BinaryConfigurationService
{
    /**
     * File paths are read at each call, so they must be set before any read or save.
     */
    private String configurationFilename;
    private String applicationStatusFilename;

    private static final Logger LOGGER = LoggerFactory.getLogger(BinaryConfigurationServiceImpl.class);

    @Override
    public PvmConfiguration readConfigurationFromBinary()
    {
        PvmConfiguration config = null;
        DataInputStream dis = null;
        FileInputStream fis = null;
        ByteArrayInputStream input = null;
        try
        {
            File file = new File(configurationFilename);
            if(file.exists())
            {
                // Loads the whole file with a single read call.
                byte[] content = new byte[(int) file.length()];
                fis= readFile(file);
                fis.read(content);
                input = new ByteArrayInputStream(content);
                dis = new DataInputStream(input);
                // The order clientCode, filename, version, url must match
                // saveConfigurationToBinary.
                String clientCode = dis.readUTF();
                String filename = dis.readUTF();
                String version = dis.readUTF();
                String url = dis.readUTF();
                // Reached only if all four reads succeed; a missing file or an I/O error leaves
                // config null.
                config  = new PvmConfiguration(clientCode, filename, version, url);
            }
        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(e.getMessage(), e);
        }

        // Runs after both success and logged failure; each close tolerates null.
        closeInputStreamSafe(fis);
        closeInputStreamSafe(input);
        closeInputStreamSafe(dis);
        return config;
    }

    @Override
    public void saveConfigurationToBinary(final PvmConfiguration object)
    {
        FileOutputStream fos = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeUTF prefixes each string with a two-byte length, so an encoded field over 65535
        // bytes throws UTFDataFormatException.
        DataOutputStream dos = new DataOutputStream(out);
        try
        {
            dos.writeUTF(object.getClientCode());
            dos.writeUTF(object.getFilename());
            dos.writeUTF(object.getVersion());
            dos.writeUTF(object.getUrl());
            // The file is opened only after all four fields are encoded, so an encoding error
            // leaves the existing file untouched.
            fos = new FileOutputStream(configurationFilename);
            fos.write(out.toByteArray());

        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }

        closeOutputStreamSafe(out);
        closeOutputStreamSafe(dos);
        closeOutputStreamSafe(fos);
    }

    @Override
    public ApplicationStatus readApplicationStatusFromBinary()
    {
        String status= null;

        File file = new File(applicationStatusFilename);
        FileInputStream fis = readFile(file);
        // A missing file also has length 0, so both a missing and an empty file give REGISTERED.
        if(file.length() == 0) return ApplicationStatus.REGISTERED;
        byte[] content = new byte[(int) file.length()];
        try
        {
            fis.read(content);
        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }

        ByteArrayInputStream input = new ByteArrayInputStream(content);

        DataInputStream dis = new DataInputStream(input);
        try
        {
            // Mirrors saveApplicationStatusToBinary: reads one UTF string, Base64-decodes it and
            // builds a String with the platform charset. On failure, status stays null and is
            // still passed on.
            status = new String(new Base64().decode(dis.readUTF().getBytes()));
        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }
        return ApplicationStatus.getApplicationStatus(status);
    }

    @Override
    public void saveApplicationStatusToBinary(final ApplicationStatus status)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);

        try
        {
            // The status name is Base64-encoded, then written as one length-prefixed UTF string.
            dos.writeUTF(new String(new Base64().encode(status.getName().getBytes())));
        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }

        saveFile(applicationStatusFilename, out.toByteArray());

        closeOutputStreamSafe(out);
        closeOutputStreamSafe(dos);
    }

    /**
     * Returns null after logging if the file cannot be opened.
     */
    private FileInputStream readFile(final File file)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }
        return fis;
    }

    /**
     * Creates or overwrites the file; errors are logged, not rethrown.
     */
    private void saveFile(final String filename, final byte[] content)
    {
        OutputStream fos = null;
        try
        {
            fos = new FileOutputStream(new File(filename));
            fos.write(content);
        }
        catch (IOException e)
        {
            BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
        }

        closeOutputStreamSafe(fos);
    }

    /**
     * Closes the stream if it is not null; a close error is only logged.
     */
    private void closeOutputStreamSafe(final OutputStream stream)
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
            }
        }
    }

    private void closeInputStreamSafe(final InputStream stream)
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                BinaryConfigurationServiceImpl.LOGGER.error(String.valueOf(e));
            }
        }
    }

    public void setConfigurationFilename(final String configurationFilename) {
        this.configurationFilename = configurationFilename;
    }

    public void setApplicationStatusFilename(final String applicationStatusFilename)
    {
        this.applicationStatusFilename = applicationStatusFilename;
    }
}

package nl.dorvolio.syrira.pvm.service.streamiterator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The StreamIteratorService wraps a huge input file
 * and implements an iterator of streams, one stream per chunk.</p>
 *
 * <p>The file is read record by record, records being separated by the
 * separator of the {@link StreamChunkSizeResolver}. The resolver decides
 * which record ends a chunk.</p>
 *
 * <p><code>hasNext</code> stays true as long as the file hasn't been
 * completely read. When the file has been read, the input is reopened
 * from the beginning.</p>
 */
public class StreamIteratorServiceImpl implements StreamIteratorService {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(StreamIteratorServiceImpl.class);

    /**
     * All state lives in the outer instance, so every iteration shares one read position.
     */
    private class StreamIteratorDelegate implements Iterator<InputStream> {

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public InputStream next() {
            return StreamIteratorServiceImpl.this.next();
        }

        /**
         * NOT IMPLEMENTED
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    // States whether more input remains to be read.
    // Initialized to true so the input is processed at least once.
    private boolean hasNext = true;

    /**
     * The 2 MiB buffer supports the mark/reset peek in next().
     */
    private BufferedInputStream internalHugeStream;

    private StreamIteratorDelegate iteratorDelegate = new StreamIteratorDelegate();

    private StreamChunkSizeResolver chunkSizeResolver;

    private File inputFile;
    // Used to buffer read bytes for chunk separator resolver.
    private byte[] record;

    /**
     * Total bytes read from the current input file. reset() does not clear it.
     */
    private long bytes;

    /*
     * (non-Javadoc)
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<InputStream> iterator() {
        return iteratorDelegate;
    }

    /**
     * Returns the next chunk of the input.
     * @return stream with the bytes of the chunk
     */
    private InputStream next() {

        // Throws when no input file was set or it could not be opened.
        if (internalHugeStream == null) {
            throw new NoSuchElementException("Huge file hasn't been set!");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {

            // The record that ended the previous chunk opens this one.
            if (record != null) {
                out.write(record);
            }

            // Assume the end of input until a chunk boundary is found.
            hasNext = false;
            while ((record = nextRecord()) != null) {
                if (!chunkSizeResolver.endOfChunk(record)) {
                    out.write(record);
                } else {
                    // chunk boundary found...
                    internalHugeStream.mark(
                            1); // Eventual next chunk requires reading one more byte in case it is the last chunk.
                    int ch = internalHugeStream.read();
                    internalHugeStream.reset();

                    // hasNext should be true if ch is read. If ch is -1 and record is not null we have a last chunk
                    hasNext = (ch != -1 || record != null);
                    break;
                }
            }
            out.flush();
            out.close();
            if (!hasNext) {
                // Reopens the input so the next read starts from the beginning of the file.
                reset();
            }
        } catch (IOException e) {
            // Read errors are logged and thrown, so the bytes gathered so far are not taken for a
            // whole chunk.
            LOGGER.error(e.getMessage(), e);
            throw new UncheckedIOException(e);
        }

        return new ByteArrayInputStream(out.toByteArray());
    }

    public long getBytes() {
        return bytes;
    }

    /**
     *
     * @return kilobytes read
     * (for statistic purposes)
     */
    @Override
    public int getKiloBytes() {
        // Example: 3000 bytes read gives 2.
        return (int) (bytes / 1024L);
    }

    /**
     * Read stream until the record separator of the resolver has been read.
     *
     * @return buffer, or <code>null</code> when end-of-file was signalled
     * @throws IOException when reading fails
     */
    protected byte[] nextRecord() throws IOException {
        List<Byte> record = new ArrayList<>(300);
        int ch = -1;

        byte[] separator = chunkSizeResolver.getRecordSeparator();
        boolean separatorOccurred = false;
        Byte[] actual = new Byte[separator.length];

        while (!separatorOccurred && (ch = internalHugeStream.read()) != -1) {
            bytes++;
            record.add((byte) ch);

            // Check whether the record ends with the separator.
            int size = record.size();
            // Only the last separator-length bytes are compared after each byte. Example:
            // separator "\r\n" on "ab\r\ncd" yields "ab\r\n", then "cd", then null.
            if (size >= separator.length) {
                List<Byte> sub = record.subList(size - separator.length, size);
                sub.toArray(actual);

                // An empty separator never matches, so the record runs to end of file.
                boolean matches = actual.length > 0;
                for (int i = 0; i < actual.length && matches; i++) {
                    matches = (separator[i] == actual[i]);
                }
                separatorOccurred = matches;
            }
        }

        // End of file, keep what we have buffered first.
        if (ch == -1 && record.isEmpty()) {
            return null;
        }

        // Make buffer of the collected bytes.
        byte[] retval = new byte[record.size()];
        int i = 0;
        for (byte b : record) {
            retval[i++] = b;
        }
        return retval;
    }

    /**
     * The current stream is closed first. If the file cannot be opened, the error is logged and
     * the closed stream is kept. The held record is always cleared.
     */
    private void reset() {
        IOUtils.closeQuietly(internalHugeStream);
        try {
            if (inputFile != null) {
                internalHugeStream = new BufferedInputStream(
                        new FileInputStream(inputFile), 2048 * 1024);
            } else {
                internalHugeStream = null;
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Completely start new.
        record = null;
    }

    /**
     * Set the resolver to handle chunk boundaries. The boundary markers are
     * processed as part of the chunking. The separator is <b>not</b> assumed to
     * happen only at the chunk boundary.
     *
     * @param chunkSizeResolver invoked during next()
     */
    public void setChunkSizeResolver(StreamChunkSizeResolver chunkSizeResolver) {
        this.chunkSizeResolver = chunkSizeResolver;
    }

    @Override
    public void setInputFile(File inputFile) {
        this.inputFile = inputFile;
        hasNext = true;
        bytes = 0;
        // The file is opened right away. A null file clears the stream, so next() then throws.
        reset();
    }
}

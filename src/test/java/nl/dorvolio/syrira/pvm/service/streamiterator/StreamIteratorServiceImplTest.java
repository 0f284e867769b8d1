/*
 * Tests StreamIteratorServiceImpl by cutting a small ISO-8859-1 file of CRLF-ended records into
 * chunks and reading each chunk back as text. The chunks helper sets the input file and then walks
 * the service as an Iterable of InputStreams. One test checks that, with two records per chunk,
 * each chunk holds whole records and a second run on the same instance returns the whole file
 * again. The other makes nextRecord fail partway and expects an UncheckedIOException, not a chunk.
 */
package nl.dorvolio.syrira.pvm.service.streamiterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamIteratorServiceImplTest {

	@Test
	void chunksHoldWholeRecordsAndASecondRunStartsAgain(@TempDir Path dir) throws IOException {
		File file = dir.resolve("records.txt").toFile();
		// Five records, the last with no line end; ISO-8859-1 maps each character to one byte, so
		// the strings read back match byte for byte.
		Files.writeString(file.toPath(), "r1\r\nr2\r\nr3\r\nr4\r\nr5", StandardCharsets.ISO_8859_1);
		RecordCountChunkSizeResolver resolver = new RecordCountChunkSizeResolver();
		resolver.setRecordsPerChunk(2);
		StreamIteratorServiceImpl iterator = new StreamIteratorServiceImpl();
		iterator.setChunkSizeResolver(resolver);

		// Two per chunk over five records gives three chunks: r1+r2, r3+r4, then r5 alone, each
		// record keeping its CRLF.
		assertEquals(List.of("r1\r\nr2\r\n", "r3\r\nr4\r\n", "r5"), chunks(iterator, file));
		// a second run on the same bean reads the whole file again
		assertEquals("r1\r\nr2\r\nr3\r\nr4\r\nr5", String.join("", chunks(iterator, file)));
	}

	@Test
	void aReadErrorIsNotReturnedAsAChunk(@TempDir Path dir) throws IOException {
		File file = dir.resolve("records.txt").toFile();
		Files.writeString(file.toPath(), "r1\r\nr2\r\n", StandardCharsets.ISO_8859_1);
		StreamIteratorServiceImpl iterator = new StreamIteratorServiceImpl() {
			@Override
			protected byte[] nextRecord() throws IOException {
				// Passes through while getBytes() returns 0 and throws once it is positive, so the
				// failure comes after the first read, not on it.
				if (getBytes() > 0) {
					throw new IOException("read error on the disk");
				}
				return super.nextRecord();
			}
		};
		iterator.setChunkSizeResolver(new RecordCountChunkSizeResolver());

		// Iterator methods cannot throw checked exceptions, so the IOException must reach the loop
		// in chunks wrapped as UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> chunks(iterator, file));
	}

	private static List<String> chunks(StreamIteratorServiceImpl iterator, File file) throws IOException {
		// Set again before every loop; the second run in the first test relies on this call.
		iterator.setInputFile(file);
		List<String> chunks = new ArrayList<>();
		for (InputStream chunk : iterator) {
			chunks.add(new String(chunk.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
		return chunks;
	}
}

/*
 * Checks how PreExecutionProcessorImpl prints each process result on the console. The test
 * captures System.out and runs two processes built as lambdas. It then compares the printed lines,
 * where a result's URL is added only when it has one.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;

import org.junit.jupiter.api.Test;

class PreExecutionProcessorImplTest {

	@Test
	void consolePrintsTheUrlOnlyWhenThereIsOne() {
		PreExecutionProcessorImpl processor = new PreExecutionProcessorImpl();
		// The first result has no URL and the second has one, so both printing cases are covered
		// in a single run.
		processor.setPreExecutionProcesses(List.of(() -> result("Zonder link", null), () -> result("Met link", "http://x/")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Auto-flush is on and the charset is UTF-8, so the bytes read back below decode the same
		// way.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			assertEquals(0, processor.execute(true));
		} finally {
			// Restoring in finally keeps later tests printing to the real console even when
			// execute throws.
			System.setOut(console);
		}
		assertEquals(List.of("Zonder link", "Met link http://x/"), out.toString(StandardCharsets.UTF_8).lines().toList());
	}

	private static ProcessResult result(String message, String url) {
		ProcessResult result = new ProcessResult();
		result.setMessage(message);
		result.setUrl(url);
		return result;
	}
}

/*
 * Tests where VelocityReportWriter puts the report for an input file given as a bare relative
 * name. The writer gets a translator with no translations and a working-directory service on a
 * temporary folder. The test then checks both the report path and the input-folder placeholder it
 * sets on the translator.
 */
package nl.dorvolio.syrira.pvm.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.workingdir.impl.WorkingDirServiceImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;

class VelocityReportWriterTest {

	/** The console passes the file as typed, so a bare name has no parent folder of its own. */
	@Test
	void reportOfAFileGivenByItsBareNameGoesBesideItInTheCurrentFolder(@TempDir Path dir) throws Exception {
		Translator translator = new Translator();
		// An empty resource loads no translations, so only placeholders set by the writer are
		// present.
		translator.setTranslationsResource(new ByteArrayResource(new byte[0]));
		translator.initializeTranslations();
		WorkingDirServiceImpl workingDir = new WorkingDirServiceImpl();
		workingDir.setWorkingDirectory(dir.toString());
		workingDir.afterPropertiesSet();
		VelocityReportWriter writer = new VelocityReportWriter();
		writer.setTranslator(translator);
		writer.setWorkingDirService(workingDir);

		// The name is relative and has no parent, so its folder has to come from the JVM's current
		// directory and not from the temporary working folder.
		writer.createReportFileNames(new File("data.txt"));

		// For "data.txt" the report is "Rap_data.html" in the current directory, as an absolute
		// path.
		assertEquals(new File("Rap_data.html").getAbsolutePath(), writer.getReportFilePath());
		// The placeholder is the absolute current directory followed by a literal "/".
		assertEquals(new File("").getAbsolutePath() + "/", translator.getPlaceholderValue("input.file.path"));
	}
}

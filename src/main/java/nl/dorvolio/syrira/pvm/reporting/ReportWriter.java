package nl.dorvolio.syrira.pvm.reporting;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.reportgen.ResultingReport;

/**
 * Implementations return null, rather than throwing, when they produce no report. Callers must
 * handle null from both generate methods.
 */
public interface ReportWriter {

    /**
     * Generate report, return the generated report or <code>null</code> when a report is not generated.
     * @param result
     * @param inputFile
     * @return resulting report or null for no report
     * @throws TechErrorException
     */
    ResultingReport generate(ReportContributor result, File inputFile) throws TechErrorException;

	/**
	 * Generate detailed report.
	 * @param result
	 * @param inputFile
	 * @return file or null for no report
     * @throws TechErrorException
	 */
	File generateDetailedReport(ReportContributor result, File inputFile) throws TechErrorException;

	/**
	 * Creates the report file path name for all reports to come.
	 * Does not actually create the file.
	 * @param inputFile file that was processed
	 * @throws TechErrorException
	 */
	void createReportFileNames(File inputFile) throws TechErrorException;
}

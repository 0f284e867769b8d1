/*
 * Fills the parser result with the report header's app name, version and processing times, then
 * hands it to the configured writer; a missing report surfaces as a checked TechErrorException
 * instead of a null.
 */
package nl.dorvolio.syrira.pvm.service.reportgen.impl;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import nl.dorvolio.syrira.pvm.ProcessingResult;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ReportHeader;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.reporting.ReportWriter;
import nl.dorvolio.syrira.pvm.service.reportgen.ReportGenerator;
import nl.dorvolio.syrira.pvm.service.reportgen.ResultingReport;

/**
 * Lets a {@link ReportWriter} write the report of a run: the report file names first, then the
 * header copied into the result (which is the report's contributor), then the report itself.
 */
public class ReportGeneratorImpl implements ReportGenerator {

	private ReportWriter reportWriter;

	@Override
	public ResultingReport generate(ReportHeader reportHeader, ParserResult parserResult, File reportInfo)
			throws TechErrorException {
		reportWriter.createReportFileNames(reportInfo);

		// The cast throws ClassCastException when the parser result is not a ProcessingResult; the
		// later generate call also casts it to ReportContributor.
		ProcessingResult result = (ProcessingResult) parserResult;
		result.setAppName(reportHeader.getAppName());
		result.setPvmVersion(reportHeader.getPvmVersion());
		result.setStartProcessingDate(toDate(reportHeader.getStartProcessing()));
		result.setEndProcessingDate(toDate(reportHeader.getEndProcessing()));

		ResultingReport report = reportWriter.generate((ReportContributor) parserResult, reportInfo);
		// A null report and a report without content both count as nothing written.
		if (report == null || report.getReport() == null) {
			throw new TechErrorException("No report was written: the report template is missing");
		}
		return report;
	}

	/**
	 * A missing time becomes the current moment; otherwise the time is read in the system default
	 * zone, so 10:00 in a UTC+2 zone becomes 08:00 UTC.
	 */
	private static Date toDate(LocalDateTime time) {
		return time == null ? new Date() : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}

	public void setReportWriter(ReportWriter reportWriter) {
		this.reportWriter = reportWriter;
	}
}

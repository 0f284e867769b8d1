package nl.dorvolio.syrira.pvm.reporting;

import java.io.File;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.service.reportgen.ResultingReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Combines several report writers to simultaneously create various reports.
 * The first index of the reportWriters denotes the actual report to generate, all others are supplementary reports to deliver.
 */
public class ReportMultiplexer implements ReportWriter, InitializingBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportMultiplexer.class);
    private List<ReportWriter> reportWriters;
	/**
	 * Index 0 keeps the primary writer's own detailed report. generate never calls
	 * generateDetailedReport on writer 0.
	 */
	private int detailedReportGeneratorIndex = 0; //first report writer is deliverable report by default.


    /* (non-Javadoc)
     * @see nl.dorvolio.syrira.pvm.reporting.ReportWriter#generate(nl.dorvolio.syrira.pvm.reporting.ReportContributor, java.io.File)
     */
    @Override
    public ResultingReport generate(final ReportContributor result, final File inputFile) throws TechErrorException {
        ResultingReport report = null;
        boolean alternateDetailedReport = false;
        // Writers run in list order. A TechErrorException from any writer stops the rest and
        // propagates.
        for (int index = 0; index < reportWriters.size(); index++) {
        	if (index == 0) {
        		// the first is a deliverable report, more would be supplementary.
        		report = reportWriters.get(index).generate(result, inputFile);
        	} else {
        		final File detailedReport = reportWriters.get(index).generateDetailedReport(result, inputFile);
        		// The primary report's file is replaced only when the selected writer produced a
        		// file. Otherwise the primary's own file stays, and a warning is logged below.
        		if (index == detailedReportGeneratorIndex && null != report && null != detailedReport) {
        			report.setReport(detailedReport);
        			alternateDetailedReport = true;
        		}
        	}
        }
        // Never warns for index 0, since no replacement is expected there.
        if (detailedReportGeneratorIndex > 0 && !alternateDetailedReport) {
        	LOGGER.warn("Providing {} as detailed report, because generator at index {} of {} could not.",
        			null == report? "[null report]" : report.getReport(), detailedReportGeneratorIndex, reportWriters.size());
        }
        return report;
    }

    public void setReportWriters(final List<ReportWriter> reportWriters) {
        this.reportWriters = reportWriters;
    }

	@Override
	public void afterPropertiesSet() throws Exception {
		// Fails at bean initialisation, so a misconfigured list or index is caught before any
		// report is generated.
		if (null == this.reportWriters || this.reportWriters.isEmpty()) {
			throw new IllegalStateException(ReportMultiplexer.class.getName() + " has no report writers configured !");
		}
		if (detailedReportGeneratorIndex >= reportWriters.size()) {
			throw new IllegalStateException(ReportMultiplexer.class.getName() + " Cannot honour index "
					+ detailedReportGeneratorIndex + " as detailed report generator"
							+ " with only "	+ reportWriters.size() + " available!");
		}
	}

	@Override
	public File generateDetailedReport(final ReportContributor result, final File inputFile) throws TechErrorException {
		File generatedReport = null;
		// Every writer produces its detailed report. Only the one at the configured index is
		// returned.
		for (int index = 0; index < reportWriters.size(); index++) {
			final File detailedReport = reportWriters.get(index).generateDetailedReport(result, inputFile);
			if (index == detailedReportGeneratorIndex) {
				generatedReport = detailedReport;
			}
		}
		return generatedReport;
	}

	@Override
	public void createReportFileNames(final File inputFile) throws TechErrorException {
		// Delegates to every writer in list order.
		for (final ReportWriter reportWriter: reportWriters) {
			reportWriter.createReportFileNames(inputFile);
		}
	}

	/**
	 * Set index (within List<ReportWriter> reportWriters)
	 * of which Report Writer to be used as generator for the detailed report.
	 * @param detailedReportGeneratorIndex
	 */
	public void setDetailedReportGeneratorIndex(final int detailedReportGeneratorIndex) {
		this.detailedReportGeneratorIndex = detailedReportGeneratorIndex;
	}
}

/*
 * Mutable holder pairing a generated report file with its separate header file; the no-argument
 * constructor leaves both null until setters fill them.
 */
package nl.dorvolio.syrira.pvm.service.reportgen;

import java.io.File;

public class ResultingReport {

	private File report;
	private File reportHeader;

	public ResultingReport(File report, File reportHeader) {
		this.report = report;
		this.reportHeader = reportHeader;
	}

	public ResultingReport() {
		this.report = null;
		this.reportHeader = null;
	}

	public File getReport() {
		return report;
	}

	public File getReportHeader() {
		return reportHeader;
	}

	public void setReport(File report) {
		this.report = report;
	}

	public void setReportHeader(File reportHeader) {
		this.reportHeader = reportHeader;
	}

}

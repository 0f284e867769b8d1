/*
 * Holds the application name, version and the start and end time of processing for the head of a
 * report. No field is checked or derived, so each stays null until its setter is called.
 */
package nl.dorvolio.syrira.pvm.core;

import java.time.LocalDateTime;

/**
 * The application and timing data printed at the top of a report.
 */
public class ReportHeader {

	private String appName;
	private String pvmVersion;
	/**
	 * A LocalDateTime, so no time zone is kept.
	 */
	private LocalDateTime startProcessing;
	private LocalDateTime endProcessing;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPvmVersion() {
		return pvmVersion;
	}

	public void setPvmVersion(String pvmVersion) {
		this.pvmVersion = pvmVersion;
	}

	public LocalDateTime getStartProcessing() {
		return startProcessing;
	}

	public void setStartProcessing(LocalDateTime startProcessing) {
		this.startProcessing = startProcessing;
	}

	public LocalDateTime getEndProcessing() {
		return endProcessing;
	}

	public void setEndProcessing(LocalDateTime endProcessing) {
		this.endProcessing = endProcessing;
	}
}

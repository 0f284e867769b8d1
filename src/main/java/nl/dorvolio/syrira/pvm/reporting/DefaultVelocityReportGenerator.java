package nl.dorvolio.syrira.pvm.reporting;

/**
 * Default report generator based on {@link VelocityReportWriter}.
 */
public class DefaultVelocityReportGenerator extends VelocityReportWriter {
}

/*
 * Declares one operation that builds a report from a header, parser result and report-info file,
 * returning the produced files.
 */
package nl.dorvolio.syrira.pvm.service.reportgen;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ReportHeader;

public interface ReportGenerator {
	ResultingReport generate(ReportHeader reportHeader, ParserResult parserResult, File reportInfo) throws TechErrorException;
}

/*
 * Contract that turns a parser result of client records into another parser result while reporting
 * progress, with separate finish and close steps.
 */
package nl.dorvolio.syrira.pvm.service.pseudomizer;

import nl.dorvolio.syrira.pvm.core.ClientRecord;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;

public interface Pseudomizer {

    ParserResult pseudomize(final ParserResult<ClientRecord> result, final ProgressTracker tracker);

    void finish(final ParserResult<ClientRecord> result);

    void close();
}

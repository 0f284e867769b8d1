/*
 * Contract for running pre-execution checks and returning one of these status codes.
 */
package nl.dorvolio.syrira.pvm.preexecution;

public interface PreExecutionProcessor {

    int PROCESSING_OK = 0;

    int PROCESSING_ERROR = 1;

    int PROCESSING_ERROR_EXIT_ZERO = -1234;

    int execute(boolean runsInConsole);

}

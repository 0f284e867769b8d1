package nl.dorvolio.syrira.pvm.preexecution;

public interface PreExecutionProcess {

    /**
     * A null result means nothing to report; any other result is shown to the user.
     */
    ProcessResult execute();

}

package nl.dorvolio.syrira.pvm.preexecution;

public interface PreExecutionProcess {

    /**
     * A null result means nothing to report; any other result is shown to the user.
     */
    ProcessResult execute();

    /**
     * Chains the process that handles the next step; processes without a chain ignore it.
     */
    default void setNext(PreExecutionProcess next) {
    }

    /**
     * Chains the process that runs after this one; processes without a chain ignore it.
     */
    default void setAfter(PreExecutionProcess after) {
    }

}

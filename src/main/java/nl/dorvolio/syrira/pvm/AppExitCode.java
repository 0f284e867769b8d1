/*
 * Pairs each run outcome with the numeric process exit code and a text description, and
 * fromInteger maps a number back to its outcome.
 */
package nl.dorvolio.syrira.pvm;

public enum AppExitCode {
	EXIT_CODE_UNDEFINED(-1, "Undefined"),
    EXIT_CODE_SUCCESS(0, "Success"),
    EXIT_CODE_CANCEL(1, "Cancelled"),
    EXIT_CODE_INTERNAL_ERROR(2, "Internal error"),
    EXIT_CODE_FILE_NOT_FOUND_ERR(10, "File not found"),
    EXIT_CODE_FATAL_VALIDATION_ERR(20, "Fatal validation error"),
    EXIT_CODE_NON_FATAL_VALIDATION_ERR(25, "Non-fatal validation error"),
    EXIT_CODE_UPLOADING_ERR(30, "Uploading error"),
    EXIT_CODE_RESTART(40, "Restart"),
    EXIT_CODE_NEW_VERSION(41, "New version"),
    /**
     * From here on, description() returns only "Exit code" plus the number, not a worded cause.
     */
    EXIT_CODE_UNEXPECTED_SENDING(50, "Exit code 50"),
    EXIT_CODE_CONFIGURATION_ERROR(73, "Exit code 73"),
    EXIT_CODE_TECH_ERR(100, "Exit code 100");

    private AppExitCode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * Scans values() in declaration order; an unlisted number such as 99 yields
     * EXIT_CODE_UNDEFINED (-1), never null or an exception.
     */
    public static AppExitCode fromInteger(int value) {
        for (AppExitCode e : AppExitCode.values()) {
            if (e.value() == value) {
                return e;
            }
        }
        return EXIT_CODE_UNDEFINED;
    }

    public int value() {
        return value;
    }

    public String description() {
        return description;
    }

    private int value;
    private String description;
}

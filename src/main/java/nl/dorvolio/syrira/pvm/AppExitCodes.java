/*
 * Defines the integer exit codes the application can end with and gives each a short English
 * description for display or logging. It also keeps one shared, lazily created instance that holds
 * the exit code chosen during the run. Alongside the code it keeps a flag, so callers can tell an
 * exit code that was set explicitly to 0 from the initial default of 0.
 */
package nl.dorvolio.syrira.pvm;

public class AppExitCodes {
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_CANCEL = 1;
    public static final int EXIT_CODE_INTERNAL_ERROR = 2;
    public static final int EXIT_CODE_FILE_NOT_FOUND_ERR = 10;
    public static final int EXIT_CODE_FATAL_VALIDATION_ERR = 20;
    public static final int EXIT_CODE_NON_FATAL_VALIDATION_ERR = 25;
    public static final int EXIT_CODE_UPLOADING_ERR = 30;
    public static final int EXIT_CODE_RESTART = 40;
    public static final int EXIT_CODE_NEW_VERSION = 41;
    public static final int EXIT_CODE_UNEXPECTED_SENDING = 50;
    public static final int EXIT_CODE_TECH_ERR = 100;

    /**
     * Codes without a case fall through to the default text, including
     * EXIT_CODE_UNEXPECTED_SENDING and EXIT_CODE_TECH_ERR, so 100 yields "No description for code
     * 100".
     */
    public static String getDescription(int appExitValue) {
	switch (appExitValue) {
	case EXIT_CODE_SUCCESS:
	    return "Success";
	case EXIT_CODE_CANCEL:
	    return "Cancelled";
	case EXIT_CODE_INTERNAL_ERROR:
	    return "Internal error";
	case EXIT_CODE_FILE_NOT_FOUND_ERR:
	    return "File not found";
	case EXIT_CODE_FATAL_VALIDATION_ERR:
	    return "Fatal validation error";
	case EXIT_CODE_NON_FATAL_VALIDATION_ERR:
	    return "Non-fatal validation error";
	case EXIT_CODE_UPLOADING_ERR:
	    return "Uploading error";
	case EXIT_CODE_RESTART:
	    return "Restart";
	case EXIT_CODE_NEW_VERSION:
	    return "New version";
	default:
	    return "No description for code " + appExitValue;
	}
    }

    // Singleton
    private static AppExitCodes instance = null;
    private boolean codeValid;
    private int AppExitCodeValue;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppExitCodes instance() {
	if (instance == null) {
	    instance = new AppExitCodes();
	}
	return instance;
    }

    private AppExitCodes() {
	codeValid = false;
	AppExitCodeValue = 0;
    }

    public int getAppExitCodeValue() {
	return AppExitCodeValue;
    }

    /**
     * Any call, including one with 0, marks the code as valid, and nothing in this class resets
     * the flag afterwards.
     */
    public void setAppExitCodeValue(int appExitCodeValue) {
	codeValid = true;
	AppExitCodeValue = appExitCodeValue;
    }

    public boolean isCodeValid() {
	return codeValid;
    }

}

/*
 * Keeps one shared exit code for the process; the single instance is created on the first
 * instance() call and starts as EXIT_CODE_UNDEFINED until set.
 */
package nl.dorvolio.syrira.pvm;

public class AppExit {

    private AppExitCode exitCode;

    private static AppExit instance = null;

    private AppExit() {
        exitCode = AppExitCode.EXIT_CODE_UNDEFINED;
    }

    public static AppExit instance() {
        if (instance == null) {
            instance = new AppExit();
        }
        return instance;
    }

    public AppExitCode getExitCode() {
        return exitCode;
    }

    public void setExitCode(AppExitCode exitCode) {
        this.exitCode = exitCode;
    }
}

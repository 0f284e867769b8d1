/*
 * Plain mutable holder with getters and setters and no checks or defaults beyond Java's own. A new
 * instance has null texts, fatal false and return code 0, so a producer sets only what applies.
 */
package nl.dorvolio.syrira.pvm.preexecution;

/**
 * What a pre-execution process reports: a message with an optional link, and whether it stops the
 * program with its return code.
 */
public class ProcessResult {

    private String title;
    private String message;
    private String url;
    private String urlText;
    /**
     * Only a flag; it does not set the return code, which stays 0 until set.
     */
    private boolean fatal;
    private int returnCode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlText() {
        return urlText;
    }

    public void setUrlText(String urlText) {
        this.urlText = urlText;
    }

    public boolean isFatal() {
        return fatal;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }
}

/*
 * Describes one regular expression for names in an unpacked archive, plus whether a match is
 * required and whether it may match only once.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

public class FileMatcherExpression
{
    private String fileMatchExpression;
    private boolean mandatory;
    /**
     * Defaults to true; mandatory defaults to false.
     */
    private boolean onlyOnce = true;

    public void setFileMatchExpression(String fileMatchExpression) {
        this.fileMatchExpression = fileMatchExpression;
    }

    public String getFileMatchExpression() {
        return fileMatchExpression;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isOnlyOnce() {
        return onlyOnce;
    }

    public void setOnlyOnce(boolean onlyOnce) {
        this.onlyOnce = onlyOnce;
    }
}

/*
 * Revision exception for a revision number given as text that it cannot accept.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class RevisionIllegalNumber extends RevisionException {
    private static final long serialVersionUID = 1;
    String illegalNumber;
    public RevisionIllegalNumber(String applicationName, String versionNumber, String illegalNumber) {
        // The revision number is fixed at 0, and the raw text is kept separately as a string.
        super(applicationName, versionNumber, 0);
        setIllegalNumber(illegalNumber);
    }

    public String getIllegalNumber() {
        return this.illegalNumber;
    }

    public void setIllegalNumber(String illegalNumber) {
        this.illegalNumber = illegalNumber;
    }

    @Override
    public String getMessage() {
        // The message shows the raw text rather than the stored 0 revision. For example, "x" for
        // "shop"/"1.0" gives "Illegal revision number [x] in application: [shop]/[1.0]".
        return String.format("Illegal revision number [%s] in application: [%s]/[%s]",
                illegalNumber,
                getApplicationName(),
                getVersionNumber());
    }

}

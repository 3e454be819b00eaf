package ru.alrevia.platform.integration.applications.exceptions;

/**
 * Version exception that adds an integer revision number. Its message shows the revision after the
 * version, formatted with %d.
 */
public class RevisionException extends ApplicationVersionException {
    private static final long serialVersionUID = 1;
    /**
     * This field is package-private, so access from other packages goes through the getter and
     * setter.
     */
    int revisionNumber;

    public RevisionException(String applicationName, String versionNumber, int revisionNumber) {
        super(applicationName, versionNumber);
        setRevisionNumber(revisionNumber);
    }

    public RevisionException(String applicationName, Throwable cause, String versionNumber, int revisionNumber) {
        super(applicationName, cause, versionNumber);
        setRevisionNumber(revisionNumber);
    }

    public int getRevisionNumber() {
        return this.revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    @Override
    public String getMessage() {
        // For example, RevisionNotFound for "shop", "1.0" and 3 gives "Application revision not
        // found: [shop]/[1.0]:[3]".
        return String.format("Application revision %s: [%s]/[%s]:[%d]", getMessageInfo(), getApplicationName(), getVersionNumber(), getRevisionNumber());
    }

    @Override
    protected String getMessageInfo() {
        return "caused exception";
    }
}

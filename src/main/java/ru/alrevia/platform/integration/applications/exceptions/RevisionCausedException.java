/*
 * Revision exception that wraps a cause and reports the application, version and revision along
 * with the cause's message.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class RevisionCausedException extends RevisionException {
    private static final long serialVersionUID = 1;
    public RevisionCausedException(String applicationName, Throwable cause, String versionNumber, int revisionNumber) {
        super(applicationName, cause, versionNumber, revisionNumber);
    }

    @Override
    public String getMessage() {
        return String.format("Application revision [%s]/[%s]:[%d] caused exception: %s", getApplicationName(), getVersionNumber(), getRevisionNumber(), getCause().getMessage());
    }

}

/*
 * Revision exception whose message text is "not found".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class RevisionNotFound extends RevisionException {
    private static final long serialVersionUID = 1;
    public RevisionNotFound(String applicationName, String versionNumber, int revisionNumber) {
        super(applicationName, versionNumber, revisionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "not found";
    }
}

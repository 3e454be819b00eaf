/*
 * Revision exception whose message text is "not configurable".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class RevisionNotConfigurable extends RevisionException {
    private static final long serialVersionUID = 1;
    public RevisionNotConfigurable(String applicationName, String versionNumber, int revisionNumber) {
        super(applicationName, versionNumber, revisionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "not configurable";
    }
}

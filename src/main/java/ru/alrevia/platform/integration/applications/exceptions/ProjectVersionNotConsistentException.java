/*
 * Project version exception whose message text is "not consistent".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionNotConsistentException extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionNotConsistentException(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "not consistent";
    }
}

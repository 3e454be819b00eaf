/*
 * Project version exception whose message text is "is dirty".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionIsDirtyException extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionIsDirtyException(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "is dirty";
    }
}

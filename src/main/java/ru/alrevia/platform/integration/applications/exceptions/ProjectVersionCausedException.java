/*
 * Project version exception that wraps a cause and appends the cause's message to the application
 * and version.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionCausedException extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionCausedException(String applicationName, String versionNumber, Throwable cause) {
        super(applicationName, versionNumber, cause);
    }

    @Override
    public String getMessage() {
        return String.format("Version exception on [%s]/[%s]: %s", applicationName, versionNumber,
                getCause().getMessage());
    }
}
